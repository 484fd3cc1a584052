package Ib

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import java.util.concurrent.TimeUnit

/**
 * The app's stream type: an RxJava Observable with the app's short operator names. Every operator
 * hands on to RxJava and gives an l_2 back, so both name sets can be chained.
 */
open class l_2<T : Any>(private val source: ObservableSource<T>) : Observable<T>() {

  override fun subscribeActual(observer: Observer<in T>) = source.subscribe(observer)

  /** flatMap */
  fun <R : Any> O(mapper: Function<in T, out ObservableSource<out R>>): l_2<R> = l_2(flatMap(mapper))

  /** map */
  fun <R : Any> e0(mapper: Function<in T, out R>): l_2<R> = l_2(map(mapper))

  /** onErrorReturn */
  fun k0(fallback: Function<in Throwable, out T>): l_2<T> = l_2(onErrorReturn(fallback))

  /** onErrorResumeNext */
  fun j0(fallback: Function<in Throwable, out ObservableSource<out T>>): l_2<T> = l_2(onErrorResumeNext(fallback))

  /** doOnNext */
  fun E(onNext: Consumer<in T>): l_2<T> = l_2(doOnNext(onNext))

  /** doOnError */
  fun C(onError: Consumer<in Throwable>): l_2<T> = l_2(doOnError(onError))

  /** filter */
  fun L(predicate: Predicate<in T>): l_2<T> = l_2(filter(predicate))

  /** doFinally */
  fun y(action: Action): l_2<T> = l_2(doFinally(action))

  /** timeout */
  fun F0(timeout: Long, unit: TimeUnit): l_2<T> = l_2(timeout(timeout, unit))

  /** subscribe(Observer) */
  fun b(observer: Observer<in T>) = subscribe(observer)

  /** subscribe(onNext) */
  fun t0(onNext: Consumer<in T>): Disposable = subscribe(onNext)

  /** subscribe() */
  fun s0(): Disposable = subscribe()

  companion object {
    /** just */
    @JvmStatic
    fun <T : Any> d0(value: T): l_2<T> = l_2(just(value))

    /** error */
    @JvmStatic
    fun <T : Any> K(error: Throwable): l_2<T> = l_2(error(error))

    /** create */
    @JvmStatic
    fun <T : Any> n(source: (m_2<T>) -> Unit): l_2<T> = l_2(create { emitter -> source(m_2.of(emitter)) })

  }
}
