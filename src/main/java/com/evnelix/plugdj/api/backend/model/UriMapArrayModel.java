/*
 * Binds ArrayModel to HashMap<String, URI>, so each array element is its own map from String keys
 * to URIs.
 */
package com.evnelix.plugdj.api.backend.model;

import java.net.URI;
import java.util.HashMap;

public final class UriMapArrayModel extends ArrayModel<HashMap<String, URI>> {
}
