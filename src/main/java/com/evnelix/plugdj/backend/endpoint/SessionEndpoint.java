package com.evnelix.plugdj.backend.endpoint;

/**
 * Session calls of the init endpoint; the session itself is ended by AuthEndpoint.getSession().
 */
public interface SessionEndpoint
{
}
