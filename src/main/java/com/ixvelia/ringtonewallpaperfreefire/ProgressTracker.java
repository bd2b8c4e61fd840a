package com.ixvelia.ringtonewallpaperfreefire;

/**
 * The type of Audio488915's cacheRequest: a download progress request held for one cache-service
 * connection and dropped when that connection is lost. Audio488915 only declares and clears that
 * field, so this type has no members.
 */
final class ProgressTracker
{
}
