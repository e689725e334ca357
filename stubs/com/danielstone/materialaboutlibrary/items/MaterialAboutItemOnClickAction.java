package com.danielstone.materialaboutlibrary.items;

/**
 * Stand-in for material-about-library's click action of an item.
 */
public interface MaterialAboutItemOnClickAction {
    void onClick();
}
