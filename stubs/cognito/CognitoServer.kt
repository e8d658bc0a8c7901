/*
 * Stand-in for the Cognito user pool service: one pool in memory, on HTTPS on loopback with the
 * certificate that the build makes, which the SDK reaches through the regions override file and the
 * trust store. Passwords are kept as SRP salt and verifier; codes are "mailed" by printing them.
 */
package cognito

import com.sun.net.httpserver.*
import java.io.File
import java.math.BigInteger
import java.net.*
import java.security.*
import java.util.*
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.interfaces.DHPublicKey
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLContext
import org.json.JSONObject

object CognitoServer {
    /** The 3072-bit group of RFC 3526 that the SDK's SRP uses: SunJCE's Diffie-Hellman group of that size. */
    private val N = (KeyPairGenerator.getInstance("DH", "SunJCE").apply { initialize(3072) }.generateKeyPair().public as DHPublicKey).params.p
    private val g = BigInteger.TWO
    private val k = hash(N.toByteArray(), g.toByteArray())
    private val random = SecureRandom()

    class User(val name: String, val attributes: Map<String, String>) {
        var salt: BigInteger = BigInteger.ZERO
        var verifier: BigInteger = BigInteger.ZERO
        var confirmed = false
        var code: String? = null
    }

    /** A sign-in waiting for its password proof. */
    private class Login(val user: User, val A: BigInteger, val B: BigInteger, val secretB: BigInteger, val secret: ByteArray)

    private class Refusal(val code: String, message: String) : Exception(message)

    private val users = ConcurrentHashMap<String, User>()
    private val logins = ConcurrentHashMap<String, Login>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private var poolName = ""
    private var server: HttpsServer? = null

    /** How long the tokens it issues last, in seconds. */
    @Volatile var tokenLifetime = 3600L
    /** While true, every call fails as in an outage. */
    @Volatile var outage = false
    /** Users asked for an SMS code after their password. */
    val mfaUsers: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Starts the pool and points the SDK at it, before the app makes its first user pool. */
    @Synchronized
    fun start(poolId: String) {
        poolName = poolId.substringAfter('_')
        if (server != null) return
        for (store in listOf("trustStore", "keyStore")) {
            System.setProperty("javax.net.ssl.$store", "target/localhost.p12")
            System.setProperty("javax.net.ssl.${store}Password", "changeit")
        }
        val https = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        https.httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        https.createContext("/", ::handle)
        https.start()
        server = https
        val regions = listOf("us-east-1", "us-east-2").joinToString("") {
            "<Region><Name>$it</Name><Domain>amazonaws.com</Domain><Endpoint><ServiceName>cognito-idp</ServiceName>" +
                "<Http>false</Http><Https>true</Https><Hostname>localhost:${https.address.port}</Hostname></Endpoint></Region>"
        }
        val file = File.createTempFile("regions", ".xml").apply { deleteOnExit() }
        file.writeText("<XmlFile><Regions>$regions</Regions></XmlFile>")
        System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", file.path)
    }

    private fun handle(exchange: HttpExchange) {
        val operation = exchange.requestHeaders.getFirst("X-Amz-Target").substringAfter('.')
        val request = JSONObject(String(exchange.requestBody.readBytes()))
        var status = 200
        val answer = try {
            // During an outage this answers with status 400, while Cognito sends
            // InternalErrorException with status 500.
            if (outage) throw Refusal("InternalErrorException", "The service is unavailable")
            answer(operation, request)
        } catch (e: Refusal) {
            status = 400
            exchange.responseHeaders.add("x-amzn-ErrorType", e.code)
            JSONObject().put("__type", e.code).put("message", e.message)
        }
        val body = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/x-amz-json-1.1")
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun answer(operation: String, request: JSONObject): JSONObject = when (operation) {
        "SignUp" -> {
            val attributes = request.getJSONArray("UserAttributes").let { a -> (0 until a.length()).map(a::getJSONObject) }
            val user = User(request.getString("Username"), attributes.associate { it.getString("Name") to it.getString("Value") })
            // Any password is accepted because no password policy is checked here, whereas Cognito
            // refuses a password its pool policy rejects with InvalidPasswordException.
            setPassword(user, request.getString("Password"))
            if (users.putIfAbsent(user.name, user) != null) throw Refusal("UsernameExistsException", "User already exists")
            JSONObject().put("UserConfirmed", false).put("CodeDeliveryDetails", mail(user, "confirmation"))
        }
        "ConfirmSignUp" -> JSONObject().also { checkCode(request).confirmed = true }
        "ResendConfirmationCode" -> JSONObject().put("CodeDeliveryDetails", mail(user(request.getString("Username")), "confirmation"))
        "ForgotPassword" -> JSONObject().put("CodeDeliveryDetails", mail(user(request.getString("Username")), "password reset"))
        "ConfirmForgotPassword" -> JSONObject().also { setPassword(checkCode(request), request.getString("Password")) }
        "InitiateAuth" -> initiateAuth(request.getString("AuthFlow"), request.getJSONObject("AuthParameters"))
        "RespondToAuthChallenge" -> respondToAuthChallenge(request)
        else -> throw Refusal("InvalidParameterException", "Unsupported operation $operation")
    }

    private fun user(name: String) = users[name] ?: throw Refusal("UserNotFoundException", "User does not exist.")

    private fun setPassword(user: User, password: String) {
        user.salt = BigInteger(1, ByteArray(16).also(random::nextBytes))
        val x = hash(user.salt.toByteArray(), sha256("$poolName${user.name}:$password".toByteArray()))
        user.verifier = g.modPow(x, N)
    }

    /** Makes a new code for the user and "mails" it by printing it. */
    private fun mail(user: User, purpose: String): JSONObject {
        // Here a code never expires, and each user holds only the newest one for both confirmation
        // and password reset, whereas Cognito's codes expire and are tied to their purpose.
        val code = String.format("%06d", random.nextInt(1_000_000)).also { user.code = it }
        val email = user.attributes["email"] ?: user.name
        println("Cognito stand-in: $purpose code for ${user.name}, mailed to $email: $code")
        return JSONObject().put("Destination", email.take(1) + "***@" + email.substringAfter('@'))
            .put("DeliveryMedium", "EMAIL").put("AttributeName", "email")
    }

    private fun checkCode(request: JSONObject): User {
        val user = user(request.getString("Username"))
        if (user.code == null || user.code != request.getString("ConfirmationCode")) {
            throw Refusal("CodeMismatchException", "Invalid verification code provided, please try again.")
        }
        user.code = null
        return user
    }

    private fun initiateAuth(flow: String, parameters: JSONObject): JSONObject = when (flow) {
        "USER_SRP_AUTH" -> {
            val user = user(parameters.getString("USERNAME"))
            val A = BigInteger(parameters.getString("SRP_A"), 16)
            val b = BigInteger(1024, random)
            val B = k.multiply(user.verifier).add(g.modPow(b, N)).mod(N)
            val secret = ByteArray(32).also(random::nextBytes)
            val session = UUID.randomUUID().toString()
            // These sessions last until they are answered and never time out, whereas Cognito's
            // sign-in sessions expire after a few minutes.
            logins[session] = Login(user, A, B, b, secret)
            JSONObject().put("ChallengeName", "PASSWORD_VERIFIER").put("Session", session).put("ChallengeParameters",
                JSONObject().put("USERNAME", user.name).put("USER_ID_FOR_SRP", user.name).put("SRP_B", B.toString(16))
                    .put("SALT", user.salt.toString(16)).put("SECRET_BLOCK", Base64.getEncoder().encodeToString(secret)))
        }
        "REFRESH_TOKEN_AUTH" -> {
            val name = refreshTokens[parameters.getString("REFRESH_TOKEN")] ?: throw Refusal("NotAuthorizedException", "Invalid Refresh Token")
            JSONObject().put("ChallengeParameters", JSONObject()).put("AuthenticationResult", tokens(user(name), null))
        }
        else -> throw Refusal("InvalidParameterException", "Unsupported auth flow $flow")
    }

    /** Checks the password proof of a sign-in that InitiateAuth began. */
    private fun respondToAuthChallenge(request: JSONObject): JSONObject {
        val login = logins.remove(request.getString("Session")) ?: throw Refusal("NotAuthorizedException", "Invalid session for the user.")
        val responses = request.getJSONObject("ChallengeResponses")
        val user = login.user
        val u = hash(login.A.toByteArray(), login.B.toByteArray())
        val s = login.A.multiply(user.verifier.modPow(u, N)).modPow(login.secretB, N)
        val key = hmac(hmac(u.toByteArray(), s.toByteArray()), "Caldera Derived Key".toByteArray(), byteArrayOf(1)).copyOf(16)
        val expected = hmac(key, poolName.toByteArray(), user.name.toByteArray(), login.secret, responses.getString("TIMESTAMP").toByteArray())
        if (!MessageDigest.isEqual(expected, Base64.getDecoder().decode(responses.getString("PASSWORD_CLAIM_SIGNATURE")))) {
            throw Refusal("NotAuthorizedException", "Incorrect username or password.")
        }
        if (!user.confirmed) throw Refusal("UserNotConfirmedException", "User is not confirmed.")
        // Here no SMS code is sent and no Session is returned, so the sign-in can't continue,
        // whereas Cognito sends a code and returns a Session with delivery details for the SMS_MFA
        // answer.
        if (user.name in mfaUsers) return JSONObject().put("ChallengeName", "SMS_MFA").put("ChallengeParameters", JSONObject())
        // These refresh tokens never expire and tokenLifetime doesn't apply to them, whereas
        // Cognito's refresh tokens expire after the app client's refresh token validity.
        val refreshToken = UUID.randomUUID().toString().also { refreshTokens[it] = user.name }
        return JSONObject().put("ChallengeParameters", JSONObject()).put("AuthenticationResult", tokens(user, refreshToken))
    }

    /** Unsigned JWTs that expire after tokenLifetime, as the SDK reads them. */
    private fun tokens(user: User, refreshToken: String?): JSONObject {
        val now = System.currentTimeMillis() / 1000
        fun jwt(claims: JSONObject): String {
            claims.put("iat", now).put("exp", now + tokenLifetime).put("jti", UUID.randomUUID().toString())
            val encoder = Base64.getUrlEncoder().withoutPadding()
            // These tokens carry no real signature (alg none and a fixed last part), whereas
            // Cognito signs its JWTs with RS256, so any check against the pool's signing keys
            // rejects these.
            return listOf("""{"alg":"none"}""", claims.toString(), "stand-in").joinToString(".") { encoder.encodeToString(it.toByteArray()) }
        }
        val idClaims = JSONObject().put("token_use", "id").put("cognito:username", user.name)
        user.attributes.forEach { (name, value) -> idClaims.put(name, value) }
        return JSONObject().put("AccessToken", jwt(JSONObject().put("token_use", "access").put("username", user.name)))
            .put("IdToken", jwt(idClaims)).put("RefreshToken", refreshToken).put("ExpiresIn", tokenLifetime).put("TokenType", "Bearer")
    }

    private fun sha256(vararg parts: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").run {
        parts.forEach(::update)
        digest()
    }

    private fun hash(vararg parts: ByteArray) = BigInteger(1, sha256(*parts))

    private fun hmac(key: ByteArray, vararg parts: ByteArray): ByteArray = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(key, "HmacSHA256"))
        parts.forEach(::update)
        doFinal()
    }
}
