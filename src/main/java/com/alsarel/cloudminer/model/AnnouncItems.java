/*
 * Firebase fills an instance through its public fields and the implicit no-argument constructor.
 */
package com.alsarel.cloudminer.model;

/**
 * One announcement under "announcement".
 */
public class AnnouncItems {
    public String title, description;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
