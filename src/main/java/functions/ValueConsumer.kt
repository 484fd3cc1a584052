package functions

import io.reactivex.rxjava3.functions.Consumer

/** Takes the values of a stream, one by one. */
fun interface ValueConsumer<T : Any> : Consumer<T>
