package common

import Ib.l_2
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/** This stream, subscribed to on an io thread. */
fun <T : Any> l_2<T>.subscribeOnIo(): l_2<T> = l_2(subscribeOn(Schedulers.io()))

/** This stream, its values and end delivered on the main thread. */
fun <T : Any> l_2<T>.observeOnMain(): l_2<T> = l_2(observeOn(AndroidSchedulers.mainThread()))
