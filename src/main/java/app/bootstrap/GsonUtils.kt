package app.bootstrap

import com.google.gson.Gson
import org.json.JSONObject
import java.lang.reflect.Type

object GsonUtils {

    /**
     * One Gson instance is reused for every call; Gson holds no per-call state.
     */
    private val gson = Gson()

    /**
     * A null object gives the text "null".
     */
    @JvmStatic
    fun toJson(obj: Any?): String = gson.toJson(obj)

    @JvmStatic
    fun <T> fromJson(json: String?, clazz: Class<T>): T = gson.fromJson(json, clazz)

    /** For a generic type (TypeToken); the caller casts the result. */
    @JvmStatic
    fun fromJson(json: String?, type: Type): Any? = gson.fromJson<Any?>(json, type)

    /** Parses a JSON object text; throws org.json.JSONException when it is not one. */
    @JvmStatic
    fun toJsonObject(json: String?): JSONObject = JSONObject(json)
}
