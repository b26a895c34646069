/*
 * Generic base that fixes ApiResponse's first type argument to an array of K and its second to a
 * map from String keys to Object values.
 */
package com.evnelix.plugdj.api.backend.model;

import java.util.HashMap;

public class ArrayModel<K> extends ApiResponse<K[], HashMap<String, Object>> {
}
