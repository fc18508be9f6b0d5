/*
 * Runs a cache-then-network load as a LiveData built on the IO dispatcher. Subclasses supply the
 * hooks, which are called in this order: a one-off database read, the fetch decision, the network
 * call, saving the body, then a database LiveData. That LiveData's later emissions are mapped to
 * Success or Error and forwarded to observers.
 */
package com.evrodex.tvguideengine.data

import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.evrodex.common.map
import com.evrodex.tvguideengine.domain.ErrorType
import com.evrodex.tvguideengine.domain.Resource
import kotlinx.coroutines.Dispatchers
import retrofit2.Response
import java.io.UnsupportedEncodingException

abstract class NetworkBoundLiveResource<ResultType : Any?, RequestType> {

    val liveData: LiveData<Resource<ResultType>> = liveData(Dispatchers.IO) {
        val dbValue = loadFromDbSync()

        // Loading carries the cached value so observers can show stale data while the fetch runs.
        emit(Resource.Loading(dbValue))

        if (shouldFetch(dbValue)) {
            try {
                val response = fetchFromNetwork()

                // A successful status with a null body still goes to the error branch, reporting
                // its code, for example 200.
                if (response.isSuccessful && response.body() != null) {
                    saveCallResult(response.body()!!, dbValue)
                    emitSource(loadFromDb().map {
                        // Assumes loadFromDb emits non-null after a save; a null here throws
                        // inside the mapping.
                        Resource.Success(it!!)
                    })
                    return@liveData
                } else {
                    emitSource(loadFromDb().map {
                        Resource.Error(
                            it,
                            ErrorType.ResponseCodeError(
                                response.code()
                            )
                        )
                    })
                    return@liveData
                }
            } catch (exception: Exception) {
                // Failures from the fetch or from saveCallResult land here, and the cached rows
                // become the error's data.
                emitSource(loadFromDb().map { Resource.Error(it, ErrorType.ExceptionError(exception)) })
            }

        } else {
            emitSource(loadFromDb().map { Resource.Success(it!!) })
        }
    }

    @WorkerThread
    protected abstract suspend fun loadFromDbSync(): ResultType?

    @MainThread
    protected abstract fun loadFromDb(): LiveData<ResultType?>

    @MainThread
    protected abstract fun shouldFetch(data: ResultType?): Boolean

    @MainThread
    protected abstract suspend fun fetchFromNetwork(): Response<RequestType>

    @WorkerThread
    @Throws(UnsupportedEncodingException::class)
    protected abstract suspend fun saveCallResult(item: RequestType, cachedData: ResultType?)
}
