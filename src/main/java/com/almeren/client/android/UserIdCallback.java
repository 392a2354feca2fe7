package com.almeren.client.android;

/**
 * ResultCallback delegator which caches user id (on success)
 * and delegates onSuccess/onFailure
 * to given ResultCallback as is.
 */

public final class UserIdCallback implements ResultCallback {
    final AgentStore agent;
    final ResultCallback callback;

    public UserIdCallback(final AgentStore agent, final ResultCallback callback) {
        this.agent = agent;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(final Object o) {
        // The result must be a UserModel, otherwise this throws ClassCastException. The id is
        // cached before the callback runs, so the callback can read it back.
        final UserModel user = (UserModel) o;
        final Long userId = user.id;
        agent.setCachedUserId(userId);
        callback.onSuccess(userId);
    }

    @Override
    public final void onFailure(final Throwable t) {
        // Failures are passed through untouched, and the cached id is left unchanged.
        callback.onFailure(t);
    }
}
