/*
 * Collects static helpers for an Android game SDK: device and app identity, image decoding and
 * rotation, password-based AES encryption of small internal files, SMS intents, connectivity
 * checks and analytics event bundles. Everything lives in the companion object, so callers use
 * Utils.method() with no instance. Device and agency ids are read from a text file under external
 * storage first, then from SharedPreferences or a raw resource, and new device ids are written
 * back to both places. showWelcomeMessage stores a hubjs Tracker and a FirebaseAnalytics instance
 * in shared companion fields, then builds an event Bundle through getBundleAppsFlyer.
 * getBundleAppsFlyer reads SplayPrefHelper and updates the stored visit time through getVisit.
 */
package com.valraren.gamesdk.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Telephony
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import com.android.volley.Response
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.firebase.analytics.FirebaseAnalytics
import com.onesignal.OneSignal
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.splay.R
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.math.BigInteger
import java.nio.charset.Charset
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.hubjs.sdk.QueryParams
import org.hubjs.sdk.Tracker
import org.hubjs.sdk.extra.HubjsApplication
import org.json.JSONException
import org.json.JSONObject

class Utils {

    companion object {
        /**
         * Simple class name, used as the log tag by every method below.
         */
        internal val TAG: String = Utils::class.java.simpleName

        fun generateRandomString(context: Context): String {
            // A random UUID plus the package name is hashed, so the result is normally 32
            // lowercase hex characters, different on every call.
            val randomUUIDString = UUID.randomUUID().toString()
            val str = randomUUIDString + context.packageName
            return generateHashMD5(str)
        }

        /**
         * str must be non-null, because the !! throws NullPointerException before the try. If MD5
         * is unavailable, the catch returns the input text unchanged through strB instead of a
         * hash.
         */
        fun generateHashMD5(str: String?) = StringBuilder(str!!).let { strB ->
            try {
                val messageDigest = MessageDigest.getInstance("MD5")
                val digest = str.toByteArray().let {
                    messageDigest.update(it)
                    messageDigest.digest()
                }
                // Signum 1 reads the digest as an unsigned magnitude, so a digest whose first byte
                // is 0x80 or higher still gives a positive number and no minus sign.
                val bigInteger = BigInteger(1, digest)
                // toString(16) drops leading zeros. A digest starting with byte 0x0a gives 31
                // characters, and the loop below pads it back to 32.
                val hashedText = StringBuilder(bigInteger.toString(16))

                // Pad with leading zeros
                while (hashedText.length < 32) {
                    hashedText.insert(0, "0")
                }

                hashedText
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
                strB
            }
        }.toString()

        fun getFacebookAppId(context: Context): String {
            // Stays "" when the package lookup fails or the app has no meta-data bundle. If a
            // bundle exists but lacks the key, the !! throws NullPointerException, which this
            // catch does not handle.
            var facebookAppId = ""
            try {
                val ai = context.packageManager.getApplicationInfo(context.packageName,
                    PackageManager.GET_META_DATA)
                val bundle = ai.metaData
                bundle?.let {
                    facebookAppId = it.getString("com.facebook.sdk.ApplicationId")!!
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            return facebookAppId
        }

        fun convertDPToPixels(context: Context, value: Int): Int {
            val scale = context.resources.displayMetrics.density
            // Adding 0.5 before truncating rounds to nearest. For 10 dp at density 2.625: 26.25 +
            // 0.5 = 26.75, which becomes 26 px.
            return (value * scale + 0.5f).toInt()
        }

        fun getAppVersionCode(context: Context): Int {
            val packNameStr = context.packageName
            try {
                val info = context.packageManager.getPackageInfo(packNameStr,
                    PackageManager.GET_META_DATA)
                return info.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                // A missing own package is treated as fatal and rethrown unchecked, so callers get
                // no fallback value.
                throw RuntimeException("Could not get package name: $e")
            }
        }

        fun getAppVersionName(context: Context?): String? {
            if (context != null && context.packageManager != null) {
                val packNameStr = context.packageName
                try {
                    val info = context.packageManager.getPackageInfo(packNameStr,
                        PackageManager.GET_META_DATA)
                    return info.versionName
                } catch (e: PackageManager.NameNotFoundException) {
                    throw RuntimeException("Could not get package name: $e")
                }
            }
            // "" is returned only when context or its packageManager is null. A failed package
            // lookup throws instead.
            return ""
        }

        fun getCarrier(context: Context?): String? {
            // Uses the name of the registered network operator. A null context returns "" without
            // touching TelephonyManager.
            var carrier: String? = ""
            context?.let {
                val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                carrier = manager.networkOperatorName
            }
            return carrier
        }

        fun getOperatorName(context: Context?): String {
            // Unlike getCarrier, this reads the SIM operator name and needs a non-null context.
            val manager = context!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            return manager.simOperatorName
        }

        fun getAgencyId(context: Context?): String {
            // Lookup order: a text file under external storage wins when non-empty; otherwise the
            // bundled raw resource is used. Both paths depend on
            // SplayPrefHelper.getInstance(context) returning non-null.
            var agencyId = ""
            // method 1: get from sdcard
            if (!TextUtils.isEmpty(readFileFromSDCard("/valraren"
                            + SplayPrefHelper.getInstance(context)!!.packageName
                            + "/agency.txt"))) {
                Log.i(TAG, "get agencyid from file in sdcard")
                // The file is read a second time here, and trim removes the newline that
                // readFileFromSDCard appends after every line.
                agencyId = readFileFromSDCard("/valraren"
                        + SplayPrefHelper.getInstance(context)!!.packageName
                        + "/agency.txt").trim()
            } else { // method 2: get agencyId from raw agency.txt
                try {
                    val resources = context!!.resources
                    // The raw resource is read whole in one read sized by available() and is not
                    // trimmed, so any trailing newline in it stays in the id.
                    val inputStream = resources.openRawResource(R.raw.agency)
                    val array = ByteArray(inputStream.available()).let {
                        inputStream.read(it)
                        it
                    }
                    inputStream.close()
                    // set agencyId
                    agencyId = String(array)
                } catch (e: Exception) {
                    try {
                        // Any failure opening or reading the resource is only logged, and agencyId
                        // stays "".
                        Log.e(TAG, "Exception ${e.message}")
                    } catch (ex: Exception) {
                        Log.e(TAG, "Exception ${ex.message}")
                    }
                }
            }
            Log.i(TAG, "agencyId =$agencyId")
            return agencyId
        }

        /**
         * Reads a text file whose path is relative to the external storage root,
         * appending a line break after every line.
         */
        private fun readFileFromSDCard(pathFile: String): String {
            Log.i(TAG, "readFileFromSDCard")
            val builder = StringBuilder()
            val pathsdcard = Environment.getExternalStorageDirectory()
            // pathFile begins with "/", and File(parent, child) still resolves it under the
            // storage root, e.g. root + "/valraren" + packageName + "/agency.txt".
            val file = File(pathsdcard.path, pathFile)
            // A missing file is logged and yields "", which the callers treat as "fall back to the
            // next source".
            if (file.exists()) {
                try {
                    val br = BufferedReader(FileReader(file))
                    var line: String?
                    while (br.readLine().also { line = it } != null) {
                        builder.append(line)
                        // Every line, including the last, gets a newline, so any non-empty result
                        // ends with '\n'. Callers trim before using it.
                        builder.append('\n')
                    }
                    br.close()
                } catch (e: FileNotFoundException) {
                    Log.e(TAG, "FileNotFoundException ${e.message}")
                } catch (e: IOException) {
                    // On a read error the text gathered so far is still returned.
                    Log.e(TAG, "IOException ${e.message}")
                }
            } else {
                Log.i(TAG, "file not exist")
            }
            return builder.toString()
        }

        fun formatMoney(money: Double): String {
                // The German locale groups with '.' and uses ',' for decimals, so 1234567.5
                // formats as "1.234.567,5".
                return (NumberFormat.getInstance(Locale.GERMAN) as DecimalFormat)
                        .let {
                            it.decimalFormatSymbols.apply {
                                groupingSeparator = '.'
                            }
                            it.format(money)
                        }
        }

        fun rotateBitmap(bitmap: Bitmap, orientation: Int): Bitmap? {
            val matrix = Matrix()
            // Maps each EXIF orientation code to the transform that undoes it. ORIENTATION_NORMAL,
            // UNDEFINED and unknown codes return the input bitmap untouched, with no copy.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
                // A -90 degree rotation equals 270 degrees clockwise.
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                    // A vertical flip is built as a 180 degree rotation followed by a horizontal
                    // mirror, which together mirror top to bottom.
                    matrix.setRotate(180f)
                    matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    // Transpose is a 90 degree rotation plus a horizontal mirror; transverse below
                    // uses -90 degrees plus the same mirror.
                    matrix.setRotate(90f)
                    matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    matrix.setRotate(-90f)
                    matrix.postScale(-1f, 1f)
                }
                else -> return bitmap
            }
            return try {
                // filter = true smooths the pixels while the matrix is applied.
                val bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                // The identity check keeps the method from recycling the bitmap it is about to
                // return. After success, callers must not use the input bitmap again.
                if (bitmap != bmRotated) {
                    bitmap.recycle()
                }
                bmRotated
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
                // On OutOfMemoryError the input bitmap is not recycled and null is returned.
                null
            }
        }

        @SuppressLint("Recycle")
        @Throws(IOException::class)
        fun getImageAsBytes(ctx: Context, fileUri: Uri?, reqWidth: Int, reqHeight: Int): ByteArray? {
            // Stays null unless external storage is mounted and decoding succeeds. Every
            // exception, including a null fileUri, is swallowed, so null is the only failure
            // signal.
            var b: ByteArray? = null
            if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                try {
                    var inputStream = ctx.contentResolver.openInputStream(fileUri!!)
                    val options = BitmapFactory.Options()
                    // First pass: only the image dimensions are read into options, and no pixels
                    // are allocated.
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeStream(inputStream, null, options)
                    // Uses the true size from the bounds pass to choose a power-of-two downscale
                    // before the real decode.
                    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
                    options.inJustDecodeBounds = false
                    inputStream!!.close()
                    // The first decode consumed the stream, so it is opened again for the pixel
                    // decode.
                    inputStream = ctx.contentResolver.openInputStream(fileUri)
                    var bitmap = BitmapFactory.decodeStream(inputStream, null, options)
                    inputStream!!.close()
                    val out = ByteArrayOutputStream()
                    bitmap?.let {
                        // Re-encodes the scaled bitmap as JPEG at quality 80; b stays null if
                        // decoding returned null.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
                        b = out.toByteArray()
                    }
                } catch (ignored: Exception) {
                }
            }
            return b
        }

        @Throws(IOException::class)
        fun getImageFromUri(ctx: Context, fileUri: Uri?, reqWidth: Int, reqHeight: Int): Bitmap? {
            // Same two-pass, downscaled decode as getImageAsBytes, but the Bitmap itself is
            // returned. Null means storage is not mounted, the decode failed or an exception was
            // swallowed.
            var b: Bitmap? = null
            if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                try {
                    var inputStream = ctx.contentResolver.openInputStream(fileUri!!)
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeStream(inputStream, null, options)
                    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
                    options.inJustDecodeBounds = false
                    inputStream!!.close()
                    inputStream = ctx.contentResolver.openInputStream(fileUri)
                    b = BitmapFactory.decodeStream(inputStream, null, options)
                    inputStream!!.close()
                    val out = ByteArrayOutputStream()
                    b?.compress(Bitmap.CompressFormat.JPEG, 80, out)
                } catch (ignored: Exception) {
                }
            }
            return b
        }

        fun calculateInSampleSize(
            options: BitmapFactory.Options, reqWidth: Int,
            reqHeight: Int
        ): Int {
            // Raw height and width of image
            val height = options.outHeight
            val width = options.outWidth
            // 1 means no downscaling, which is kept whenever the image already fits within
            // reqWidth by reqHeight.
            var inSampleSize = 1
            if (height > reqHeight || width > reqWidth) {
                val halfHeight = height / 2
                val halfWidth = width / 2

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                    // Example: a 4000x3000 image with req 1000x750 gives halves of 2000x1500. Size
                    // 1 passes (2000 > 1000, 1500 > 750), so it becomes 2. Then 2000 / 2 = 1000 is
                    // not > 1000, so 2 is returned and the decode is 2000x1500.
                    inSampleSize *= 2
                }
            }
            return inSampleSize
        }

        fun getBase64ImageString(fileUri: Uri?, ctx: Context): String {
            try {
                val contentResolver = ctx.contentResolver
                // Decodes at full resolution with no sampling. A stream that does not decode to a
                // bitmap returns "". fileUri must be non-null, since the NullPointerException from
                // !! is not caught below.
                val bitmap = contentResolver.openInputStream(fileUri!!).use { BitmapFactory.decodeStream(it) } ?: return ""
                val byteArrayOutputStream = ByteArrayOutputStream()
                // JPEG quality 50 keeps the encoded string smaller than the quality 80 used by the
                // image helpers above.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream)
                val byteArray = byteArrayOutputStream.toByteArray()
                // NO_WRAP puts the Base64 text on one line with no embedded newlines.
                return Base64.encodeToString(byteArray, Base64.NO_WRAP)
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return ""
        }

        fun getDeviceId(context: Context?): String? {
            // A null context returns "" and nothing is generated or persisted.
            var deviceId: String? = ""
            if (context != null) {
                // method 1: get from sdcard
                if (!TextUtils.isEmpty(readFileFromSDCard("/valraren"
                                + SplayPrefHelper.getInstance(context)!!.packageName
                                + "/c6a84842b.txt"))) {
                    Log.i(TAG, "get deviceId from file in sdcard")
                    // A non-empty external file takes priority over SharedPreferences, and its
                    // value is not copied into preferences.
                    deviceId = readFileFromSDCard("/valraren"
                            + SplayPrefHelper.getInstance(context)!!.packageName
                            + "/c6a84842b.txt").trim()
                } else { // method 2: get internal SharedPreferences
                    // Preferences are consulted only when the external file is missing or empty.
                    deviceId = SharedPrefHelper.readString(context, "DEVICE_ID", "")
                }

                // method 3: get by generate random
                if (deviceId == null || TextUtils.isEmpty(deviceId)) {
                    // A fresh id is generated only when both sources are empty, then saved to
                    // preferences and the external file so later calls return it. The file name
                    // written by writeToFile must stay equal to the one read above.
                    deviceId = generateRandomString(context)
                    // write to SharedPreferences
                    SharedPrefHelper.writeString(context, "DEVICE_ID", deviceId)
                    // write to file in sdcard
                    writeToFile(context, deviceId)
                }
            }
            return deviceId
        }

        fun standardizeLog(str: String?): String {
            // A null argument throws through !!. Strings of 100 or more characters have all
            // whitespace removed and are then cut to at most 100, e.g. 150 characters with 10
            // spaces become the first 100 of the remaining 140. Shorter strings come back
            // unchanged, whitespace included.
            var s = str!!
            if (s.length >= 100) {
                s = s.replace("\\s".toRegex(), "")
                s = s.substring(0, Math.min(s.length, 100))
            }
            return s
        }

        private fun writeToFile(
            context: Context?,
            body: String?
        ) {
            try {
                // Writes the device id to root + "/valraren" + packageName + "/c6a84842b.txt",
                // creating folders as needed. FileOutputStream replaces any earlier content, and
                // IOException is only logged.
                val root =
                    Environment.getExternalStorageDirectory().toString()
                val dir = File(
                    root + "/valraren" + SplayPrefHelper.getInstance(context)!!.packageName
                )
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                Log.i(TAG, "path = " + dir.path)
                val pathFile = "c6a84842b.txt"
                val file = File(dir, pathFile)
                if (!file.exists()) {
                    file.createNewFile()
                }
                val stream = FileOutputStream(file)
                stream.write(body!!.toByteArray())
                stream.close()
            } catch (e: IOException) {
                Log.i(TAG, "#writeToFile#IOException" + e.message)
            }
        }

        fun sendSMS(
            context: Context,
            value: String?
        ) {
            val pm = context.packageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Log.i(TAG, "send by application default")
                // Null when no default SMS app is set; then the intent is left open for any app
                // that handles it.
                val defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context)
                val sendIntent = Intent(Intent.ACTION_SEND)
                sendIntent.type = "text/plain"
                sendIntent.putExtra(
                    "address",
                    "8030"
                )
                // A null value renders as "MID OTP null" through the string template.
                sendIntent.putExtra("sms_body", "MID OTP $value")
                if (defaultSmsPackageName != null) {  // Can be null in case that there is no default, then the user would be able to choose
                    // any app that supports this intent.
                    sendIntent.setPackage(defaultSmsPackageName)
                }
                // The activity is started only when some app resolves the intent, so a device with
                // no SMS app just logs and returns.
                if (sendIntent.resolveActivity(pm) != null) {
                    context.startActivity(sendIntent)
                } else {
                    Log.d(TAG, "Please check sms application")
                }
            } else {
                Log.i(TAG, "send sms")
                val sendIntent = Intent(Intent.ACTION_VIEW)
                // Before KitKat a view intent with the MMS/SMS MIME type is used, and its body
                // carries only the fixed prefix.
                sendIntent.type = "vnd.android-dir/mms-sms"
                sendIntent.putExtra(
                    "address",
                    "8030"
                )
                sendIntent.putExtra("sms_body", "MID OTP ")
                if (sendIntent.resolveActivity(pm) != null) {
                    context.startActivity(sendIntent)
                } else {
                    Log.d(TAG, "Please check sms application")
                }
            }
        }

        private const val KEY_SIZE = 256 / 8
        private const val IV_SIZE = 128 / 8
        /**
         * The PBKDF2 salt is 8 bytes, freshly random on every encrypt.
         */
        private const val PKCS5_SALT_LENGTH = 64 / 8
        private const val DELIMITER = "]"
        /**
         * CBC mode needs a random IV per message, and PKCS5 padding lets plaintext of any length
         * fit whole blocks.
         */
        private const val CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding"
        const val PBKDF2_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA1"
        private const val ITERATION_COUNT = 1000
        /**
         * Key length in bits: 256 bits yields a 32-byte AES key.
         */
        private const val KEY_LENGTH = 256

        fun encrypt(
            plaintext: String, fileName: String,
            context: Context?
        ): String {
            // A new salt, and therefore a new key and IV, is used on every call, so encrypting the
            // same text twice never gives the same stored string.
            val salt: ByteArray = generateSalt()
            val key: SecretKey = deriveKeyPbkdf2(salt, "PBKDF2_PASSWORD_PLACEHOLDER")
            val ciphertext = encrypt(plaintext, key, salt)
            // Stores "salt]iv]ciphertext" in the app's private files directory, replacing any
            // earlier content under fileName.
            writeToFile(fileName, ciphertext.toByteArray(), context)
            return encrypt(plaintext, key, salt)
        }

        fun decrypt(fileName: String?, context: Context?): String {
            // A missing or empty file returns "" instead of throwing.
            if (TextUtils.isEmpty(getStringFromFile(fileName, context)))
                return ""
            // Text that does not split into three fields throws IllegalArgumentException; a key or
            // data mismatch surfaces as RuntimeException from decrypt.
            return decryptPbkdf2(getStringFromFile(fileName, context), "PBKDF2_PASSWORD_PLACEHOLDER")
        }

        fun generateSalt(): ByteArray {
            val randomBytes = ByteArray(PKCS5_SALT_LENGTH)
            // SecureRandom fills the whole 8-byte array.
            SecureRandom().nextBytes(randomBytes)
            return randomBytes
        }

        fun deriveKeyPbkdf2(salt: ByteArray?, password: String): SecretKey {
            try {
                val before = System.currentTimeMillis()
                // PBKDF2 is deterministic, so the same password and salt always rebuild the same
                // key; decryptPbkdf2 relies on this with the stored salt.
                val factory = SecretKeyFactory.getInstance(PBKDF2_DERIVATION_ALGORITHM)
                val spec = PBEKeySpec(
                    password.toCharArray(), salt,
                    ITERATION_COUNT, KEY_LENGTH
                )
                val key = factory.generateSecret(spec)
                // The derived bytes are rewrapped as an AES key, because the factory's key type
                // does not match the AES cipher.
                return SecretKeySpec(key.encoded, "AES")
            } catch (e: GeneralSecurityException) {
                throw RuntimeException(e)
            }
        }

        fun encrypt(
            plaintext: String,
            key: SecretKey?, salt: ByteArray?
        ): String {
            try {
                val cipher = Cipher.getInstance(CIPHER_ALGORITHM)
                // IV length follows the cipher block size, which is 16 bytes for AES.
                val iv = generateIv(cipher.blockSize)
                val ivParams = IvParameterSpec(iv)
                cipher.init(Cipher.ENCRYPT_MODE, key, ivParams)
                val ciphertext = cipher.doFinal(plaintext.toByteArray(charset("UTF-8")))
                // With a salt the output has three fields, without it two. Only the three-field
                // form can be read back by decryptPbkdf2.
                return if (salt != null) {
                    // The Base64 alphabet never contains ']', so the delimiter cannot occur inside
                    // a field.
                    String.format("%s%s%s%s%s", toBase64(salt), DELIMITER, toBase64(iv), DELIMITER, toBase64(ciphertext))
                } else {
                    String.format("%s%s%s", toBase64(iv), DELIMITER, toBase64(ciphertext))
                }
            } catch (e: GeneralSecurityException) {
                throw RuntimeException(e)
            } catch (e: UnsupportedEncodingException) {
                throw RuntimeException(e)
            }
        }

        fun generateIv(length: Int): ByteArray {
            val b = ByteArray(length)
            SecureRandom().nextBytes(b)
            return b
        }

        fun toBase64(bytes: ByteArray?): String {
            // NO_WRAP keeps each field on one line, which the split in decryptPbkdf2 relies on.
            return Base64.encodeToString(bytes, Base64.NO_WRAP)
        }

        fun fromBase64(base64: String?): ByteArray {
            return Base64.decode(base64, Base64.NO_WRAP)
        }

        fun decryptPbkdf2(ciphertext: String, password: String): String {
            // Fields are salt, IV and ciphertext, in the order encrypt writes them.
            val fields = ciphertext.split(DELIMITER).toTypedArray()
            if (fields.size != 3) {
                throw IllegalArgumentException("Invalid encypted text format")
            }
            val salt = fromBase64(fields[0])
            val iv = fromBase64(fields[1])
            val cipherBytes = fromBase64(fields[2])
            val key = deriveKeyPbkdf2(salt, password)
            return decrypt(cipherBytes, key, iv)
        }

        fun decrypt(cipherBytes: ByteArray?, key: SecretKey?, iv: ByteArray?): String {
            try {
                val cipher = Cipher.getInstance(CIPHER_ALGORITHM)
                val ivParams = IvParameterSpec(iv)
                cipher.init(Cipher.DECRYPT_MODE, key, ivParams)
                val plaintext = cipher.doFinal(cipherBytes)
                // Decoding uses UTF-8, matching the encoding used in encrypt.
                return String(plaintext, Charset.forName("UTF-8"))
            } catch (e: GeneralSecurityException) {
                throw RuntimeException(e)
            } catch (e: UnsupportedEncodingException) {
                throw RuntimeException(e)
            }
        }

        private fun writeToFile(fileName: String, bs: ByteArray, context: Context?) {
            try {
                // MODE_PRIVATE truncates any existing file. A write failure is rethrown unchecked,
                // and a null context throws through !!.
                val outputStream: FileOutputStream = context!!.openFileOutput(fileName, Context.MODE_PRIVATE)
                outputStream.use { it.write(bs) }
            } catch (e: IOException) {
                throw RuntimeException("Couldn't write to $fileName", e)
            }
        }

        private fun fileExists(fileName: String?, context: Context?): Boolean {
            // fileName is resolved relative to the app's internal files directory, the same place
            // openFileOutput writes.
            val filesDir: File = context!!.filesDir
            val file = File(filesDir, fileName)
            return file.exists()
        }

        fun getStringFromFile(
            fileName: String?,
            context: Context?
        ): String {
            if (fileExists(fileName, context)) {
                var fis: FileInputStream? = null
                try {
                    val file = File(context!!.filesDir, fileName)
                    fis = FileInputStream(file)
                    // The whole file is read in one call into an array sized by its length.
                    // Missing files and read errors both return "", and the stream is closed in
                    // finally on every path.
                    val bytes = ByteArray(file.length().toInt())
                    fis.read(bytes)
                    return String(bytes)
                } catch (e: FileNotFoundException) {
                    println("File not found" + e)
                } catch (e: IOException) {
                    println("Exception while reading file $e")
                } finally {
                    if (fis != null) {
                        try {
                            fis.close()
                        } catch (ioe: IOException) {
                            println("Error while closing stream: $ioe")
                        }
                    }
                }
            }
            return ""
        }

        fun showWelcomeMessage(context: Context?, username: String?) {
            // The application context must be a HubjsApplication, or the cast throws
            // ClassCastException. Both companion fields are assigned here, before the event call
            // below reads them.
            tracker = (context!!.applicationContext as HubjsApplication).tracker
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflated with a null parent, because the toast view has no container.
            val toastRoot = inflater.inflate(R.layout.login_msg, null)
            val textView = toastRoot.findViewById<TextView>(R.id.message)
            val welcomeFormat = context.getString(R.string.welcome_back_msg)
            // welcome_back_msg is expected to hold a format placeholder for the username; a null
            // username prints as "null".
            val welcomeMessage = String.format(welcomeFormat, username)
            textView.text = welcomeMessage
            val toast = Toast(context)
            // The toast is pinned to the top edge with no offset.
            toast.setGravity(Gravity.TOP, 0, 0)
            toast.duration = Toast.LENGTH_SHORT
            toast.view = toastRoot
            toast.show()
            // Logs the login event with an empty screen name, so the bundle takes the event
            // branch: action_name and e_a are the event name.
            mFirebaseAnalytics!!.logEvent(
                VTC_LOGIN_GAME,
                getBundleAppsFlyer(
                    context,
                    VTC_LOGIN_GAME,
                    tracker!!,
                    ""
                )
            )
            // Runs after the toast and event; a null username throws through !! at this point.
            setExternalUserIdForOnSignal(username)
        }

        /**
         * Shared analytics state, assigned only in showWelcomeMessage.
         */
        private var mFirebaseAnalytics: FirebaseAnalytics? = null
        private const val VTC_LOGIN_GAME = "vtc_loginGame"
        /**
         * Bundle key under which the Facebook application id from SplayPrefHelper is sent.
         */
        const val PIXEL_ID = "pixel_id"
        const val DEV_KEY = "dev_key"
        const val AF_ID = "af_id"
        /**
         * Fixed value placed in the "orignalUrl" field of every event bundle.
         */
        private const val URL_VTC_SCOIN = "https://s.tracking.example/ads/v1/log"
        private var tracker: Tracker? = null

        private fun onSendDataToVTCSuccess(): Response.Listener<JSONObject?> {
            // Only logs the response fields; a missing key raises JSONException, which is logged.
            // A null response throws through !!.
            return Response.Listener { response ->
                try {
                    val code = response!!.getInt("code")
                    val message = response.getString("message")
                    val data = response.getString("data")
                    Log.i(TAG, "code = $code")
                    Log.i(TAG, "message = $message")
                    Log.i(TAG, "data = $data")
                    Log.i(TAG, "onResponse")
                } catch (e: JSONException) {
                    Log.e(TAG, "JSONException ${e.message}")
                }
            }
        }

        private fun onSendDataToVTCError(): Response.ErrorListener {
            // Errors are logged without detail and not retried.
            return Response.ErrorListener {
                Log.i(TAG, "onErrorResponse")
            }
        }

        fun getAdvertiserId(ctx: Context?): String {
            // getAdvertisingIdInfo blocks and throws IllegalStateException on the main thread, so
            // this must run on a background thread. Each caught failure leaves adInfo null, and
            // the final !! then throws instead of returning a value.
            var adInfo: AdvertisingIdClient.Info? = null
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx)
            } catch (e: IOException) {
                // Unrecoverable error connecting to Google Play services (e.g.,
                // the old version of the service does not support AdvertisingIdClient.getAdvertisingIdInfo).
            } catch (e: GooglePlayServicesNotAvailableException) {
                // Google Play services is not available entirely.
            } catch (e: GooglePlayServicesRepairableException) {
                e.printStackTrace()
            }
            return adInfo!!.id
        }

        fun isNetworkAvailable(mContext: Context?): Boolean {
            Log.i(TAG, "#isNetworkAvailable")
            // A null context reports no network. Otherwise the result is true only when an active
            // network exists and is connected.
            if (mContext != null) {
                val manager = mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetworkInfo = manager.activeNetworkInfo
                return activeNetworkInfo != null && activeNetworkInfo.isConnected
            }
            return false
        }

        fun isWifiConnected(mContext: Context?): Boolean {
            // Needs a non-null context. It checks only that the active network's type is Wi-Fi,
            // not that it is connected.
            val manager = mContext!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = manager.activeNetworkInfo
            return activeNetworkInfo != null && activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI
        }

        private fun setExternalUserIdForOnSignal(uname: String?) {
            // Links this OneSignal device to the username; null throws through !!.
            OneSignal.setExternalUserId(uname!!)
        }

        fun getBundleAppsFlyer(
            mContext: Context?, eventName: String?,
            track: Tracker,
            screenName: String
        ): Bundle {
            // Every field comes from SplayPrefHelper, device properties or the tracker, so
            // SplayPrefHelper.getInstance must be non-null for this context.
            val bundle = Bundle()
            Log.i(TAG, "appsFlyerId = " + SplayPrefHelper.getInstance(mContext)!!.appsFlyerId)
            bundle.putString(PIXEL_ID, SplayPrefHelper.getInstance(mContext)!!.facebookApplicationId)
            bundle.putString("clientIp", SplayPrefHelper.getInstance(mContext)!!.clientIp)
            bundle.putString("platform", "android")
            // The boolean is sent as the text "true" or "false".
            bundle.putString("wifi", "" + isWifiConnected(mContext))
            bundle.putString("operatorName", getOperatorName(mContext))
            bundle.putString("carrier", getCarrier(mContext))
            bundle.putString("orignalUrl", URL_VTC_SCOIN)
            bundle.putString("deviceType", Build.MODEL)
            bundle.putString("osVersion", Build.VERSION.RELEASE)
            bundle.putString("userAgent", System.getProperty("http.agent"))
            bundle.putString("httpReferrer", "")
            bundle.putString("advertisingId", SplayPrefHelper.getInstance(mContext)!!.googleAdvertising)
            bundle.putString("accountId", SplayPrefHelper.getInstance(mContext)!!.userId)
            bundle.putString("accountName", SplayPrefHelper.getInstance(mContext)!!.userName)
            bundle.putString("agency_id", SplayPrefHelper.getInstance(mContext)!!.agencyId)
            bundle.putString("deepLink", "")
            bundle.putString("eventName", eventName)
            bundle.putString("eventValue", screenName)
            bundle.putString("appflyersId", SplayPrefHelper.getInstance(mContext)!!.appsFlyerId)
            bundle.putString("packageName", SplayPrefHelper.getInstance(mContext)!!.packageName)
            bundle.putString("api_key", SplayPrefHelper.getInstance(mContext)!!.apiKey)
            // set siteID default
            bundle.putLong("idsite", SplayPrefHelper.getInstance(mContext)!!.serviceId)
            bundle.putInt("rec", 1)
            bundle.putInt("apiv", 1)

            // getVisit also overwrites the stored visit time, so two bundles built in quick
            // succession give 1 and then 0.
            bundle.putInt("new_visit", getVisit(getLocalTime(), mContext))
            Log.i("devlog", "" + track.getDefaultTrackMe().get(QueryParams.SESSION_START))

            // A non-empty screenName marks a screen view; otherwise the event name doubles as the
            // action name.
            if (!TextUtils.isEmpty(screenName)) {
                bundle.putString("action_name", screenName)

            } else {
                bundle.putString("action_name", eventName)
            }
            bundle.putString("uid", SplayPrefHelper.getInstance(mContext)!!.userId)
            bundle.putString("ua", System.getProperty("http.agent"))

            // Event category and action are filled only for events; screen views send them empty.
            if (!TextUtils.isEmpty(screenName)) {
                bundle.putString("e_c", "")
                bundle.putString("e_a", "")
            } else {
                bundle.putString("e_c", "VTC event in_app")
                bundle.putString("e_a", eventName)
            }
            bundle.putString("e_n", SplayPrefHelper.getInstance(mContext)!!.packageName)
            bundle.putString("dimension3", SplayPrefHelper.getInstance(mContext)!!.userName)
            bundle.putString("dimension5", SplayPrefHelper.getInstance(mContext)!!.packageName)
            bundle.putLong("dimension7", SplayPrefHelper.getInstance(mContext)!!.serviceId)
            bundle.putString("dimension8", "" + SplayPrefHelper.getInstance(mContext)!!.userId)
            bundle.putString("dimension10", SplayPrefHelper.getInstance(mContext)!!.instanceId)
            bundle.putString("url", "app://" + SplayPrefHelper.getInstance(mContext)!!.packageName)
            Log.i(TAG, "instanceId = " + SplayPrefHelper.getInstance(mContext)!!.instanceId)
            // Previous and first visit timestamps come from the tracker's default TrackMe.
            bundle.putString("_viewts", track.getDefaultTrackMe().get(QueryParams.PREVIOUS_VISIT_TIMESTAMP))
            bundle.putString("_idts", track.getDefaultTrackMe().get(QueryParams.FIRST_VISIT_TIMESTAMP))
            bundle.putString("cip", SplayPrefHelper.getInstance(mContext)!!.clientIp)
            bundle.putInt("send_image", 1)
            return bundle
        }

        private fun getLocalTime(): Long {
            val c = Calendar.getInstance()
            // The zone offset for the current instant, DST included, is added to epoch millis. At
            // UTC+7 this adds 25,200,000 ms. getVisit compares the result only with values written
            // from this same function.
            val timezoneoffset = TimeZone.getDefault().getOffset(c.timeInMillis).toLong()
            return c.timeInMillis + timezoneoffset
        }

        private fun getVisit(timelocal: Long, context: Context?): Int {
            Log.i(TAG, "getVisit")
            // 0 means no visit has been recorded yet.
            val timeVisit: Long = SplayPrefHelper.getInstance(context)!!.timeVisit

            Log.i(TAG, "timevisit = $timeVisit")
            Log.i(TAG, "timelocal = $timelocal")
            if (timeVisit != 0L) {
                // Gap in ms since the last stored time. For stored 1,000,000 and now 1,200,000 the
                // gap is 200,000 > 108000, which gives 1. Every branch stores timelocal, so the
                // gap is always measured from the previous call.
                return if ((getLocalTime() - timeVisit) > 108000) {
                    SplayPrefHelper.getInstance(context)!!.timeVisit = timelocal
                    1
                } else {
                    SplayPrefHelper.getInstance(context)!!.timeVisit = timelocal
                    0
                }
            } else {
                SplayPrefHelper.getInstance(context)!!.timeVisit = timelocal
                // The first recorded visit always counts as a new visit.
                return 1
            }
        }
    }

    private fun changeLanguage(lang: String, ctx: Context) {
        val myLocale = Locale(lang)
        // Sets the process-wide default locale as well as the resources of ctx, so later string
        // lookups through ctx use the new language.
        Locale.setDefault(myLocale)
        val config = Configuration()
        config.locale = myLocale
        ctx.resources.updateConfiguration(
            config,
            ctx.resources.displayMetrics
        )
    }
}
