package com.melmemex.fivetv.url;

/** Turns a channel's URL into the one to play, or returns it unchanged. */
public interface UrlRewriter
{
    String rewrite(String url);
}
