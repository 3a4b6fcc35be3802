package com.brabeno.kindergarten.refresh;

public interface ILoadingLayout {

    public enum State {
        /**
         * When the UI is in a state which means that user is not interacting
         * with the Pull-to-Refresh function.
         */
        NONE,

        /**
         * When the UI is in a state which means that the UI is in its reset
         * position.
         */
        RESET,

        /**
         * When the UI is currently being pulled by the user, or has been pulled
         * but isn't given enough time to load.
         */
        PULL_TO_REFRESH,

        /**
         * When the UI is being pulled by the user, but has been pulled far
         * enough so that it will refresh when released.
         */
        RELEASE_TO_REFRESH,

        /**
         * When the UI is currently refreshing, caused by a pull gesture.
         */
        REFRESHING, /** When the UI is currently loading, caused by a push gesture. */
        @Deprecated
        LOADING,

        NO_MORE_DATA
    }

    /**
     * Get current state
     */
    public State getState();

    public void setState(State state);

    /**
     * Callback to make Header Layout change it's UI due to pull distance.
     * 
     * @param scale
     *            - 0 ~ 1, designate pull distance
     */
    public void onPull(float scale);

    /**
     * Get content size of current sub view, used to calculate refresh point
     */
    public int getContentSize();

}
