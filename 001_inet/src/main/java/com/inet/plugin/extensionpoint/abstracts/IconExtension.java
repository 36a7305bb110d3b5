package com.inet.plugin.extensionpoint.abstracts;

/**
 * Marks an extension class as an extension which requires a icon based resource path.
 */
public interface IconExtension
{
    /**
     * Return the path to an icon.
     *
     * @return the icon path
     */
    String getIconPath();
}
