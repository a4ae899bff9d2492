package app.store

import com.gallavio.functional.OptionalValue
import com.gallavio.json.JsonParser
import com.gallavio.json.JsonParserImpl
import com.gallavio.util.JavaUtils
import com.gallavio.util.Pair
import com.gallavio.util.StringUtils
import com.gallavio.util.toNullable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.Serializable

/**
 * A simple persistent data store to store the key/value pairs.
 */
abstract class Store {

    /**
     * The parser is shared by every read and write, so values round-trip through the same JSON
     * mapping.
     */
    private val jsonParser: JsonParser = JsonParserImpl.default
    private val changes = PublishSubject.create<Pair<String, Any>>()

    /**
     * Store a value as a JSON string
     */
    fun <T : Serializable> put(key: String, value: T) {
        val valueJson: String? = jsonParser.toJson(value)
        // A value that cannot be turned into JSON is neither stored nor announced to observers.
        valueJson?.let {
            putRawValue(key, it)
            // Observers get the in-memory value, not one read back from storage. The write happens
            // first, so a subscriber that reads the key on this event sees the new raw value.
            changes.onNext(Pair(key, value))
        }
    }

    /**
     * Read a value from the JSON string
     */
    fun <T : Serializable> getOptional(key: String, clazz: Class<T>): OptionalValue<T> {
        val serializedValue: String? = getRawValue(key)
        // An empty raw string counts as absent, which lets an implementation return "" for missing
        // keys.
        return if (StringUtils.isNotBlank(serializedValue)) {
            val read = jsonParser.fromJson(serializedValue.toString(), clazz)
            if (read == null) {
                OptionalValue.empty()
            } else {
                OptionalValue.of(read)
            }
        } else {
            OptionalValue.empty()
        }
    }

    /**
     * Read a value from the JSON string as an object. If nothing is found, the provided
     * default value is returned
     */
    fun <T : Serializable> get(key: String, clazz: Class<T>, defaultValue: T): T {
        JavaUtils.requireNotNull(defaultValue, "Store.get method called with null defaultValue")
        return getOptional(key, clazz).orElse(defaultValue)
    }

    /**
     * Read a value from the JSON string as an object.
     */
    fun <T : Serializable> getMaybe(key: String, clazz: Class<T>): Maybe<T> {
        // The read is deferred until subscription and runs on the io scheduler, off the caller's
        // thread.
        return Maybe.fromCallable<T> { getOptional(key, clazz).toNullable() }.subscribeOn(Schedulers.io())
    }

    /**
     * Get a stream of updated values.
     * Emits the latest value when starts.
     * If no value is found, then the provided default value is emitted.
     */
    fun <T : Serializable> observe(key: String, clazz: Class<T>, defaultValue: T): Observable<T> {
        val current = getOrDefaultObservable(key, clazz, defaultValue)
        val changes = observeChanges<T>(key)
        // The stored value is emitted first, then later puts for this key. distinctUntilChanged
        // drops a put that repeats the last emitted value.
        return current.concatWith(changes).distinctUntilChanged()
    }

    private fun <T : Serializable> getOrDefaultObservable(key: String, clazz: Class<T>, defaultValue: T): Observable<T> {
        return getMaybe(key, clazz).toSingle(defaultValue).toObservable()
    }

    private fun <T : Serializable> observeChanges(key: String): Observable<T> {
        // The cast is unchecked, so a put of another type under the same key fails only
        // downstream.
        return changes.filter(KeyFilter(key)).map(ValueExtractor) as Observable<T>
    }

    protected abstract fun getRawValue(key: String): String?

    protected abstract fun putRawValue(key: String, value: String)

    /**
     * Only raw storage is wiped here; observers receive no event.
     */
    abstract fun clear()

}
