/*
 * Final subclass with the same IgnoredUser type argument as IgnoredUserArrayModel, but a distinct
 * class.
 */
package com.evnelix.plugdj.api.backend.model;

import com.evnelix.plugdj.api.model.IgnoredUser;

public final class IgnoredUserBatchModel extends ArrayModel<IgnoredUser> {
}
