package rx

/** Subscribes a stream for its side effects: its values and errors are dropped. */
typealias ObserverAdapter<T> = subscribers.SilentObserver<T>

typealias SimpleObserver<T> = subscribers.SilentObserver<T>
