/*
 * Exposes cached data as a LiveData stream of Resource values and, when a subclass asks for it,
 * refreshes that cache from the network. The constructor wires the flow: the first value from
 * loadFromDb goes to shouldFetch, which picks the branch. On the cache-only branch every database
 * value is published as Success. On the refresh branch the cached value is published as Loading,
 * then fetchFromNetwork and saveCallResult run on the IO dispatcher. The result is a fresh
 * loadFromDb source mapped to Success, or to Error when the response code fails or an exception is
 * thrown.
 */
package com.evrodex.tvguideengine.data

import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.evrodex.tvguideengine.domain.ErrorType
import com.evrodex.tvguideengine.domain.Resource
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Base class for resources that are read from the database and, when needed, refreshed from the network.
 */

abstract class NetworkBoundResource<ResultType, RequestType>(coroutineScope: CoroutineScope) {

    /**
     * Any exception from the launched fetch or save coroutine is routed here to handleExceptions,
     * which subclasses may override.
     */
    private val handler = CoroutineExceptionHandler(handler = ::handleExceptions)
    /**
     * This is declared before the init block because initializers and init run in source order,
     * and init already adds sources to it.
     */
    internal val result = MediatorLiveData<Resource<ResultType>>()

    init {
        val dbSource: LiveData<ResultType> = loadFromDb()
        // Only the first emission decides between refreshing and trusting the cache; removing the
        // source at once keeps that decision from being made again.
        result.addSource(dbSource) { data: ResultType ->
            result.removeSource(dbSource)

            if (shouldFetch(data)) {
                // Re-adding dbSource makes it deliver its current value again, and that value is
                // published as Loading while the request runs.
                result.addSource(dbSource) { data ->
                    result.removeSource(dbSource)
                    setValue(Resource.Loading(data))
                }

                coroutineScope.launch(handler) {
                    val response =
                        withContext(Dispatchers.IO) { fetchFromNetwork() }
                    // A failing status such as 404 skips the save and yields Error, which carries
                    // both the code and whatever the database then holds.
                    if (response.isSuccessful) {
                        // A successful response with a null body saves nothing, but the database
                        // is still reloaded, so Success carries the existing cached rows.
                        if (response.body() != null) {
                            withContext(Dispatchers.IO) {
                                saveCallResult(response.body()!!)
                            }
                        }
                        // This source stays attached, so later database changes keep arriving as
                        // Success.
                        result.addSource(loadFromDb()) { newData ->
                            setValue(Resource.Success(newData))
                        }
                    } else {
                        result.addSource(loadFromDb()) { newData ->
                            setValue(
                                Resource.Error(
                                    newData,
                                    ErrorType.ResponseCodeError(response.code())
                                )
                            )
                        }
                    }
                }
            } else {
                // When no fetch is needed, every later emission of the cache is published as
                // Success.
                result.addSource(dbSource) {
                    setValue(Resource.Success(it))
                }
            }
        }
    }

    val liveData: LiveData<Resource<ResultType>>
        get() = result


    @MainThread
    private fun setValue(newValue: Resource<ResultType>) {
        // The comparison uses equals, so a Resource equal to the current value is not sent to
        // observers again.
        if (result.value != newValue) {
            result.value = newValue
        }
    }

    @MainThread
    protected open fun handleExceptions(context: CoroutineContext, exception: Throwable) {
        // The error still carries the current database contents, so observers can show cached data
        // next to the exception.
        result.addSource(loadFromDb()) { newData ->
            setValue(Resource.Error(newData, ErrorType.ExceptionError(exception)))
        }
    }

    /**
     * If [shouldFetch] is returning true, then network request must be called.
     */
    @MainThread
    protected abstract fun shouldFetch(data: ResultType?): Boolean

    @MainThread
    protected abstract fun loadFromDb(): LiveData<ResultType>

    @MainThread
    protected abstract suspend fun fetchFromNetwork(): Response<RequestType>

    /**
     * In this suspend function, you have to perform caching logic(save the data), this will be executed at the background(on dispatcher IO)
     */
    @WorkerThread
    protected abstract suspend fun saveCallResult(item: RequestType)
}
