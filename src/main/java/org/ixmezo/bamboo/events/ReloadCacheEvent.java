package org.ixmezo.bamboo.events;

/**
 * Event asking the template job cache to rebuild itself.
 */
public class ReloadCacheEvent {
}
