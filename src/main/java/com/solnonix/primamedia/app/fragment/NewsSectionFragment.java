/*
 * Lets a container tell a news section that it has become active.
 */
package com.solnonix.primamedia.app.fragment;

public interface NewsSectionFragment {
    void didBecomeActive();
}
