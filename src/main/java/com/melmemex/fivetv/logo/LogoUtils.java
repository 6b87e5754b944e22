package com.melmemex.fivetv.logo;

/**
 * Logos found by a channel's name rather than given by its playlist. This build has no logo
 * collection of its own and no logo service to ask, so no channel has one.
 */
public class LogoUtils
{
    // The URL of a logo supposed for the channel name, or null.
    public static String getLogoUrl(String channelName)
    {
        return null;
    }

    // The player's own logo for the channel name, or null.
    public static String getPlayerLogo(String channelName)
    {
        return null;
    }

    /** The name a logo from url is stored under in the logos folder. */
    public static String getFileName(String url)
    {
        // Only the part after the last '/' is kept. Any character outside letters, digits, '.',
        // '_' and '-' becomes '_'.
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        // The extension is kept when the dot is not first and at most four characters follow it.
        // For example, "a.webp?x=1" becomes "a.webp_x_1", so ".png" is used.
        String ext = (dot > 0 && name.length() - dot <= 5) ? name.substring(dot) : ".png";
        // The same URL always maps to the same file. Different URLs whose hashes are equal share
        // one file.
        return Integer.toHexString(url.hashCode()) + ext;
    }
}
