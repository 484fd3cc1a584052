package flipboard.service

import flipboard.json.JsonUtil
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.UserCommsItem
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The network client: [FlipboardApi] over Retrofit, against the server that [baseUrl] names. The
 * `{uid}` in the API's paths is the signed-in user's id.
 */
class ApiClient(baseUrl: String, uid: () -> String) {

  private val api: FlipboardApi = Retrofit.Builder()
    .baseUrl(baseUrl)
    .client(OkHttpClient.Builder().addInterceptor { chain ->
      val request = chain.request()
      val url = request.url.toString().replace("%7Buid%7D", uid())
      chain.proceed(request.newBuilder().url(url).build())
    }.build())
    .addConverterFactory(GsonConverterFactory.create(JsonUtil.getGson()))
    .addCallAdapterFactory(StreamAdapterFactory)
    .build()
    .create(FlipboardApi::class.java)

  fun api(): FlipboardApi = api

  private val flapClient = FlapClient(api)

  /** The calls of the item menus, in the names they use. */
  fun getFlapClient(): FlapClient = flapClient

  /** The user's boards. */
  fun getUserBoards(): Observable<BoardsResponse> = api.fetchBoards()

  /** Loads [section] afresh from the server; the stream tells whether the load started. */
  fun updateSection(section: Section): Observable<Boolean> = Observable.fromCallable { SectionUpdater.update(section, true, false) }

  /** Hears how a request ended, on the main thread. */
  interface Observer<T> {
    fun notifySuccess(result: T)

    fun notifyFailure(message: String?)
  }

  /** Marks [items] of the feed [feedId] unread for [user] on the server. */
  fun markItemsUnread(user: User, feedId: String, items: List<FeedItem>, observer: Observer<Any?>) {
    api.markUnread(feedId, items.map { it.id })
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(
        { if (it.success) observer.notifySuccess(it) else observer.notifyFailure(null) },
        { observer.notifyFailure(it.message) },
      )
  }

  /** The in-app message [id] as the server holds it; fails when the server holds none by that id. */
  fun getUserComm(id: String): Observable<UserCommsItem> =
    api.fetchEduUsersById(id).map { response -> response.results.first { it.id == id } }

  /**
   * Turns each call into an [Observable] that runs the call when subscribed: it emits the body of a
   * successful response (or the [Response] itself where the API asks for one) and fails with
   * [HttpException] otherwise.
   */
  private object StreamAdapterFactory : CallAdapter.Factory() {
    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
      if (getRawType(returnType) != Observable::class.java) return null
      val valueType = getParameterUpperBound(0, returnType as ParameterizedType)
      val wantsResponse = getRawType(valueType) == Response::class.java
      val bodyType = if (wantsResponse) getParameterUpperBound(0, valueType as ParameterizedType) else valueType
      return object : CallAdapter<Any, Observable<Any>> {
        override fun responseType() = bodyType
        override fun adapt(call: Call<Any>) = Observable.create<Any> { emitter ->
          // A call its subscriber disposed fails (interrupted) with nobody left to tell: tryOnError drops that failure.
          try {
            val response = call.clone().execute()
            emitter.onNext(
              when {
                wantsResponse -> response
                response.isSuccessful -> response.body() ?: Unit
                else -> throw HttpException(response)
              },
            )
            emitter.onComplete()
          } catch (e: Exception) {
            emitter.tryOnError(e)
          }
        }
      }
    }
  }
}
