package functions

/** Maps each value of a stream. */
fun interface ValueMapper<T : Any, R : Any> : Lb.f_2<T, R>
