/*
 * Callback type for taps on list or grid entries, by position.
 */
package com.ixvelia.ringtonewallpaperfreefire;

/**
 * Receives a tap on a list or grid entry, with the entry's adapter position.
 */
public interface ItemClickListener
{
    void onItemClick(int position);
}
