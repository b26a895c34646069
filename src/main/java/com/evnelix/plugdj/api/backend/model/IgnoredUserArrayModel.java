/*
 * Final subclass that binds ArrayModel to IgnoredUser, with the same type argument as
 * IgnoredUserBatchModel.
 */
package com.evnelix.plugdj.api.backend.model;

import com.evnelix.plugdj.api.model.IgnoredUser;

public final class IgnoredUserArrayModel extends ArrayModel<IgnoredUser> {
}
