package tw.talmetro.g18sdk.core.callback;

public interface Callback {

    interface PrepareCallback<PrepareType, ResultType> {

        ResultType prepare(PrepareType rawData) throws Throwable;

        void onSuccess(ResultType result);

        /**
         * isOnCallback is true when the error was thrown by onSuccess itself.
         */
        default void onError(Throwable ex, boolean isOnCallback) {
        }
    }
}
