/*
 * A stand-in for the laundry backend. The real backend can't be had here: it commands the
 * laundry machines and takes payments. This small HTTP server on this machine answers the calls
 * of the app's WebService from the seed data in StandInData.kt and its in-memory state (users,
 * tokens, sessions, carts, bookings, orders, wallets, tickets, payments). It starts no machine and
 * takes no money: a payment stays unpaid unless test code calls setPaymentStatus.
 *
 * A failed call answers {"success": false, "error": {"code": ..., "message": ...}}, with an
 * "errors" array of messages for refused input. Calls whose screen reads "success" get a refusal
 * as HTTP 200; the others get 400, 401 (access token missing, invalid or expired) or 404.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class StandInServer {

    /** Apps whose version code is below this are told they are deprecated. */
    @Volatile var minimumVersionCode = 1

    private var http: HttpServer? = null
    private val locations = StandInData.locations()
    private val machines = StandInData.machines()
    private val users = StandInData.users().toMutableList()
    private val accessTokens = HashMap<String, Token>()
    private val refreshTokens = HashMap<String, Token>()
    private val confirmations = HashMap<String, Pair<Long, String>>()
    private val smsCodes = HashMap<String, String>()
    private val passwordResets = ArrayList<String>()
    private val sessions = HashMap<String, Session>()
    private val bookings = ArrayList<Booking>()
    private val orders = ArrayList<Order>()
    private val payments = HashMap<Long, Payment>()
    private val tickets = ArrayList<Pair<Long, String>>()
    private var lastId = 1000L

    private class Token(val userId: Long, var expiresAt: Long)
    private class Session(val id: String, val userId: Long, val locationId: Long) {
        val lines = ArrayList<Line>()
        var started = false
    }
    /** A machine with its program, or a detergent with its amount. */
    private class Line(val machine: Machine?, val detergent: Detergent?, var program: Program? = null, var amount: Int = 1)
    private class Booking(val id: Long, val userId: Long, val machine: Machine, val from: Long, val until: Long, val extended: Boolean)
    private class Order(val id: Long, val userId: Long, val locationId: Long, val price: BigDecimal, val time: Long)
    private class Payment(val id: Long, val userId: Long, val coinPackage: CoinPackage, var status: String)
    private class Reply(val status: Int, val body: String, val type: String = "application/json; charset=utf-8")

    private class Call(exchange: HttpExchange) {
        val route = exchange.requestMethod + " " + exchange.requestURI.path.trim('/')
        val values = form(exchange.requestURI.rawQuery) + form(String(exchange.requestBody.readBytes(), Charsets.UTF_8))
        val host = exchange.requestHeaders.getFirst("Host") ?: ""
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: ""
        val language = exchange.requestHeaders.getFirst("Accept-Language") ?: "en"
        val locationId = exchange.requestHeaders.getFirst("X-Location-Id")?.toLongOrNull()
        val sessionId = exchange.requestHeaders.getFirst("X-Session-Id") ?: ""
        operator fun get(key: String) = values[key] ?: ""

        private fun form(text: String?) = text.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val parts = it.split("=", limit = 2)
            URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
        }
    }

    private class Failure(val reply: Reply) : Exception()

    fun start(port: Int = 8089) {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange ->
            val reply = try {
                synchronized(this) { route(Call(exchange)) }
            } catch (e: Failure) {
                e.reply
            } catch (e: Exception) {
                failure(500, "server_error", e.toString())
            }
            val bytes = reply.body.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", reply.type)
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        http = server
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    // Test hooks

    /** Every access token handed out so far expires now. */
    @Synchronized fun expireAccessTokens() = accessTokens.values.forEach { it.expiresAt = 0L }

    /** Sets a payment "paid" or "failed"; paying credits the package's washcoins to the wallet. */
    @Synchronized fun setPaymentStatus(paymentId: Long, status: String) {
        val payment = payments[paymentId] ?: return
        if (status == "paid" && payment.status != "paid") {
            user(payment.userId).wallet += BigDecimal(payment.coinPackage.amount)
        }
        payment.status = status
    }

    /** The code the last registration "sent" by SMS to this phone. */
    @Synchronized fun smsCode(phone: String): String? = smsCodes[phone]

    private fun route(c: Call): Reply = when (c.route) {
        // The app builds the store links from newAppUrl as an application id.
        "GET app/deprecated" -> ok("isDeprecated" to ((c["version"].toIntOrNull() ?: 0) < minimumVersionCode),
                                   "newAppUrl" to c["appId"])
        "GET translations" -> translations()
        "POST oauth/token" -> token(c)
        "POST users" -> register(c)
        "POST users/confirm" -> confirm(c)
        "POST users/password-reset" -> passwordReset(c)
        "GET locations" -> Reply(200, JSONArray(locations.map {
            JSONObject().put("id", it.id).put("name", it.name).put("address", it.address)
                .put("latitude", it.latitude).put("longitude", it.longitude)
        }).toString())
        "GET faq" -> ok("items" to JSONArray(StandInData.faq.mapIndexed { i, item ->
            val (question, answer) = item[c.language] ?: item.getValue("en")
            JSONObject().put("id", i + 1).put("question", question).put("answer", answer)
        }))
        "GET terms" -> ok("text" to (StandInData.terms[c.language] ?: StandInData.terms.getValue("en")))
        "GET lockers" -> page("Lockers", locations.filter { it.externalLockers }
            .joinToString("") { "<p>${it.name}, ${it.address}: lockers open 0-24.</p>" })
        else -> when {
            c.route.startsWith("GET pay/") -> payPage(c.route.substringAfterLast('/').toLongOrNull())
            else -> authorised(c, user(c))
        }
    }

    private fun authorised(c: Call, user: User): Reply = when (c.route) {
        "POST users/me/push-token" -> { user.pushToken = c["token"]; ok() }
        "GET users/me" -> ok("email" to user.email, "firstName" to user.firstName, "lastName" to user.lastName,
                             "phone" to user.phone, "isCompany" to user.isCompany, "companyName" to user.companyName,
                             "companyCode" to user.companyCode, "address" to user.address, "vat" to user.vat,
                             "newsletter" to user.newsletter, "notifications" to user.notifications,
                             "locationId" to (user.locationId ?: 0L), "walletBalance" to user.wallet.toPlainString())
        "POST users/me" -> updateProfile(c, user)
        "GET location/configuration" -> location(c).let { location ->
            ok("hasDetergents" to StandInData.detergents.any { it.locationId == location.id },
               "hasWashers" to machines.any { it.locationId == location.id && it.type == 1 },
               "hasDryers" to machines.any { it.locationId == location.id && it.type == 2 },
               "hasBasicReservation" to location.basicReservation,
               "hasExtendedReservation" to location.extendedReservation,
               "hasExternalLockers" to location.externalLockers, "hasWashCoins" to location.washCoins)
        }
        "GET orders/last-location" -> ok("locationId" to (orders.lastOrNull { it.userId == user.id }?.locationId ?: 0L))
        "POST sessions" -> Session(UUID.randomUUID().toString(), user.id, location(c).id).let {
            sessions[it.id] = it
            ok("sessionId" to it.id)
        }
        "GET machines" -> location(c).let { location ->
            val type = c["type"].toIntOrNull() ?: throw Failure(failure(400, "invalid_input", "Unknown machine type."))
            items(machines.filter { it.locationId == location.id && it.type == type }.map { machineJson(it, user, c.language) })
        }
        "GET detergents" -> location(c).let { location ->
            items(StandInData.detergents.filter { it.locationId == location.id }.map {
                JSONObject().put("id", it.id).put("type", 3).put("name", text(it.name, c)).put("size", "")
                    .put("description", text(it.description, c)).put("price", it.price).put("isAvailable", true)
            })
        }
        "GET programs" -> machine(c["machineId"], null).let { machine ->
            items(StandInData.programs.filter { it.type == machine.type }.map {
                JSONObject().put("id", it.id).put("price", it.price).put("temperature", it.temperature)
                    .put("duration", it.duration).put("name", text(it.name, c)).put("description", text(it.description, c))
            })
        }
        "POST cart/machines" -> session(c, user).let { session ->
            val machine = machine(c["machineId"], session.locationId)
            if (!usable(machine, user)) refused("machine_unavailable", "${machine.name} is not free.")
            else {
                val lines = cart(session)
                if (lines.none { it.machine == machine }) lines.add(Line(machine, null))
                ok()
            }
        }
        "POST cart/programs" -> session(c, user).let { session ->
            val line = session.lines.firstOrNull { !session.started && it.machine?.id == c["machineId"].toLongOrNull() }
            val program = StandInData.programs.firstOrNull { it.id == c["programId"].toLongOrNull() }
            if (line == null || program == null || program.type != line.machine?.type) {
                refused("program_invalid", "This program is not for a machine in the cart.")
            } else {
                line.program = program
                ok()
            }
        }
        "POST cart/detergents" -> session(c, user).let { session ->
            val detergent = StandInData.detergents.firstOrNull {
                it.id == c["detergentId"].toLongOrNull() && it.locationId == session.locationId
            }
            val amount = c["amount"].toIntOrNull() ?: 0
            if (detergent == null || amount !in 1..10) refused("detergent_invalid", "This detergent or amount can't be had.")
            else {
                val line = cart(session).firstOrNull { it.detergent == detergent }
                if (line == null) session.lines.add(Line(null, detergent, amount = amount)) else line.amount += amount
                ok()
            }
        }
        "GET cart" -> cartJson(session(c, user), c)
        "POST cart/start" -> startMachines(session(c, user), user)
        // Orders and bookings of every laundry when none is chosen yet.
        "GET orders" -> items(machines.filter {
            (c.locationId == null || it.locationId == c.locationId) && it.startedBy == user.id && it.busyUntil > now()
        }.map { machineJson(it, user, c.language) })
        "GET orders/history" -> items(orders.filter { it.userId == user.id }.reversed().map { order ->
            JSONObject().put("id", order.id).put("price", order.price.toPlainString())
                .put("date", format("yyyy-MM-dd HH:mm", order.time))
                .put("location", locations.first { it.id == order.locationId }.name)
        })
        "POST bookings" -> location(c).let { location ->
            val machine = machine(c["machineId"], location.id)
            when {
                !location.basicReservation -> refused("reservation_unavailable", "${location.name} takes no reservations.")
                !usable(machine, null) -> refused("machine_unavailable", "${machine.name} is not free.")
                else -> Booking(++lastId, user.id, machine, now(), now() + 15 * 60_000L, false).let {
                    bookings.add(it)
                    ok("bookingId" to it.id)
                }
            }
        }
        "GET bookings" -> {
            val locationId = c["locationId"].toLongOrNull() ?: c.locationId
            val mine = bookings.filter {
                it.userId == user.id && (locationId == null || it.machine.locationId == locationId) && it.until > now()
            }
            val simple = mine.filter { !it.extended }.map { machineJson(it.machine, user, c.language) }
            val extended = mine.filter { it.extended }.map { machineJson(it.machine, user, c.language, it) }
            ok("items" to JSONArray(simple + extended), "simple" to JSONArray(simple), "extended" to JSONArray(extended))
        }
        "GET extended-bookings" -> items(bookings.filter {
            it.userId == user.id && it.extended && format("yyyy-MM-dd", it.from) in c["from"]..c["to"]
        }.map {
            JSONObject().put("id", it.id).put("machineId", it.machine.id).put("machineName", it.machine.name)
                .put("reservationTime", format("yyyy-MM-dd HH:mm:ss", it.from))
        })
        "GET extended-bookings/hours" -> location(c).let { location ->
            val selected = c["machineIds"].split(",").map { machine(it, location.id) }
            items((8..21).map { hour ->
                val from = slot(c["date"], hour)
                val count = selected.count { machine -> extendedBooking(machine, from) != null }
                JSONObject().put("bookingCount", count).put("reservationTime", format("yyyy-MM-dd HH:mm:ss", from))
                    .put("isAvailable", count == 0 && from > now() && selected.none { it.broken })
            })
        }
        "POST extended-bookings" -> location(c).let { location ->
            val machine = machine(c["machineId"], location.id)
            val hour = c["hour"].toIntOrNull()?.takeIf { it in 0..23 }
                ?: throw Failure(failure(400, "invalid_input", "Unknown hour."))
            val from = slot(c["date"], hour)
            when {
                !location.extendedReservation -> refused("reservation_unavailable", "${location.name} takes no reservations.")
                machine.broken -> refused("machine_unavailable", "${machine.name} is out of order.")
                from <= now() || extendedBooking(machine, from) != null ->
                    refused("slot_taken", "${machine.name} can't be booked at this hour.")
                else -> Booking(++lastId, user.id, machine, from, from + 3_600_000L, true).let {
                    bookings.add(it)
                    ok("bookingId" to it.id)
                }
            }
        }
        "GET coin-packages" -> location(c).let { location ->
            items(StandInData.coinPackages.filter { location.washCoins && it.locationId == location.id }.map {
                JSONObject().put("id", it.id).put("name", it.name).put("description", it.description)
                    .put("price", it.price).put("amount", it.amount)
            })
        }
        "GET payment-types" -> items(location(c).paymentTypes.map { JSONObject().put("id", it.first).put("name", it.second) })
        "POST coin-packages/checkout" -> location(c).let { location ->
            val coinPackage = StandInData.coinPackages.firstOrNull {
                location.washCoins && it.locationId == location.id && it.id == c["coinPackageId"].toLongOrNull()
            } ?: throw Failure(failure(400, "coin_package_not_found", "This package is not sold here."))
            if (location.paymentTypes.none { it.first == c["paymentType"] }) {
                throw Failure(failure(400, "payment_type_invalid", "This payment type is not taken here."))
            }
            val payment = Payment(++lastId, user.id, coinPackage, "unpaid")
            payments[payment.id] = payment
            // The redirect URL points at this server's own pay page, built from the request's Host
            // header, which only shows the payment's status. The real backend takes the payment;
            // here the payment stays "unpaid" until test code changes it.
            ok("payment_status" to "redirect", "url" to "http://${c.host}/pay/${payment.id}", "payment_id" to payment.id)
        }
        "POST tickets" -> {
            val text = c["text"].trim()
            val errors = listOfNotNull("The text is empty.".takeIf { text.isEmpty() },
                                       "The text is longer than 2000 characters.".takeIf { text.length > 2000 })
            if (errors.isNotEmpty()) refused("invalid_input", "The report was not taken.", errors)
            else {
                tickets.add(user.id to text)
                ok("ticketId" to tickets.size)
            }
        }
        else -> when {
            c.route.startsWith("GET payments/") -> {
                val payment = payments[c.route.substringAfterLast('/').toLongOrNull()]?.takeIf { it.userId == user.id }
                    ?: throw Failure(failure(404, "payment_not_found", "No such payment."))
                ok("status" to payment.status)
            }
            else -> failure(404, "not_found", "No such call: ${c.route}")
        }
    }

    /**
     * A refresh token stays valid until it expires, so that calls refreshing at the same time all
     * get a new access token.
     */
    private fun token(c: Call): Reply {
        var refresh = UUID.randomUUID().toString()
        val user = when (c["grant_type"]) {
            "password" -> {
                val name = c["username"].trim()
                val user = users.firstOrNull {
                    name.isNotEmpty() && (it.email.equals(name, true) || it.phone == name.replace(" ", ""))
                }
                if (user == null || user.password != c["password"]) {
                    return failure(400, "invalid_credentials", "The e-mail, phone or password is wrong.")
                }
                if (!user.confirmed) return failure(400, "account_not_confirmed", "The phone is not confirmed yet.")
                user
            }
            "refresh_token" -> {
                val token = refreshTokens[c["refresh_token"]]?.takeIf { it.expiresAt > now() }
                    ?: return failure(400, "invalid_grant", "The refresh token is invalid or has expired.")
                refresh = c["refresh_token"]
                user(token.userId)
            }
            else -> return failure(400, "unsupported_grant_type", "Unknown grant type.")
        }
        val access = UUID.randomUUID().toString()
        accessTokens[access] = Token(user.id, now() + 3_600_000L)
        refreshTokens.getOrPut(refresh) { Token(user.id, now() + 30 * 86_400_000L) }
        return ok("access_token" to access, "refresh_token" to refresh, "token_type" to "Bearer", "expires_in" to 3600)
    }

    private fun register(c: Call): Reply {
        val errors = profileErrors(c, null, passwordRequired = true)
        if (errors.isNotEmpty()) return failure(400, "invalid_input", "The account was not created.", errors)
        if (users.any { it.email.equals(c["email"].trim(), true) || it.phone == c["phone"].replace(" ", "") }) {
            return failure(400, "user_exists", "An account with this e-mail or phone exists.")
        }
        val user = User(++lastId, c["email"].trim(), c["phone"].replace(" ", ""), c["firstName"].trim(),
                        c["lastName"].trim(), c["password"], confirmed = false)
        users.add(user)
        val confirmationToken = UUID.randomUUID().toString()
        val code = (1000..9999).random().toString()
        confirmations[confirmationToken] = user.id to code
        smsCodes[user.phone] = code
        return ok("confirmation_token" to confirmationToken)
    }

    private fun confirm(c: Call): Reply {
        val (userId, code) = confirmations[c["confirmation_token"]]
            ?: return failure(400, "code_invalid", "The confirmation token is unknown.")
        if (code != c["code"].trim()) return failure(400, "code_invalid", "The confirmation code is wrong.")
        confirmations.remove(c["confirmation_token"])
        user(userId).confirmed = true
        return ok()
    }

    private fun passwordReset(c: Call): Reply {
        val email = c["email"].trim()
        if (email.isEmpty()) return failure(400, "invalid_input", "Enter your e-mail.")
        if (users.none { it.email.equals(email, true) }) return failure(404, "email_not_found", "No account uses this e-mail address.")
        passwordResets.add(email)
        return ok()
    }

    private fun updateProfile(c: Call, user: User): Reply {
        val errors = profileErrors(c, user, passwordRequired = false)
        if (errors.isNotEmpty()) return refused("invalid_input", "The profile was not saved.", errors)
        user.email = c["email"].trim()
        user.firstName = c["firstName"].trim()
        user.lastName = c["lastName"].trim()
        if (c["phone"].isNotBlank()) user.phone = c["phone"].replace(" ", "")
        if (c["password"].isNotEmpty()) user.password = c["password"]
        user.isCompany = c["isCompany"] == "true"
        user.companyName = c["companyName"]
        user.companyCode = c["companyCode"]
        user.address = c["address"]
        user.vat = c["vat"]
        user.newsletter = c["newsletter"] == "true"
        user.notifications = c["notifications"] == "true"
        // An unknown location (e.g. no spinner selection) keeps the saved one.
        if (c["locationId"].isEmpty()) user.locationId = null
        locations.firstOrNull { it.id == c["locationId"].toLongOrNull() }?.let { user.locationId = it.id }
        return ok()
    }

    private fun profileErrors(c: Call, user: User?, passwordRequired: Boolean): List<String> {
        val email = c["email"].trim()
        return listOfNotNull(
            "Enter a valid e-mail.".takeIf { !email.contains('@') },
            "Enter your first name.".takeIf { c["firstName"].isBlank() },
            "Enter your last name.".takeIf { c["lastName"].isBlank() },
            "Enter your phone number.".takeIf { user == null && c["phone"].isBlank() },
            "The password needs at least 6 characters.".takeIf {
                (passwordRequired || c["password"].isNotEmpty()) && c["password"].length < 6
            },
            "The passwords must match.".takeIf { user != null && c["password"] != c["repeatPassword"] },
            "This e-mail is in use.".takeIf { user != null && users.any { it !== user && it.email.equals(email, true) } })
    }

    private fun startMachines(session: Session, user: User): Reply {
        val location = locations.first { it.id == session.locationId }
        val total = total(session)
        return when {
            session.started || session.lines.isEmpty() -> refused("cart_empty", "The cart is empty.")
            session.lines.any { it.machine != null && !usable(it.machine, user) } ->
                refused("machine_unavailable", "A machine in the cart is not free any more.")
            location.washCoins && user.wallet < total -> refused("insufficient_balance", "The wallet holds too few washcoins.")
            else -> {
                if (location.washCoins) user.wallet -= total
                for (line in session.lines) {
                    val machine = line.machine ?: continue
                    // Starting a machine here only sets busyUntil to now plus the program's
                    // duration in minutes (30 minutes for a line with no program) and records who
                    // started it, so the machine shows as busy in later calls until then. Nothing
                    // reaches a real machine, unlike the real backend, which commands the laundry
                    // machines.
                    machine.busyUntil = now() + (line.program?.duration ?: 30) * 60_000L
                    machine.startedBy = user.id
                    bookings.removeAll { it.machine == machine && it.userId == user.id && it.from <= now() }
                }
                session.started = true
                val order = Order(++lastId, user.id, location.id, total, now())
                orders.add(order)
                ok("orderId" to order.id, "walletBalance" to user.wallet.toPlainString())
            }
        }
    }

    private fun cartJson(session: Session, c: Call): Reply {
        val total = total(session)
        return ok("items" to JSONArray(session.lines.map { line ->
            val item = JSONObject().put("amount", line.amount).put("priceTotal", price(line).toPlainString())
            line.machine?.let {
                item.put("machine", JSONObject().put("id", it.id).put("name", it.name).put("size", it.size)
                    .put("type", it.type).put("manufacturerCode", it.manufacturer))
            }
            line.program?.let { item.put("program", JSONObject().put("id", it.id).put("name", text(it.name, c))) }
            line.detergent?.let { item.put("detergent", JSONObject().put("id", it.id).put("name", text(it.name, c))) }
            item
        }), "priceTotal" to total.toPlainString(), "discount" to "0.00",
                  "priceVat" to total.multiply(BigDecimal(20)).divide(BigDecimal(120), 2, RoundingMode.HALF_UP).toPlainString())
    }

    /** A machine without a program costs its cheapest program. */
    private fun price(line: Line): BigDecimal {
        line.detergent?.let { return BigDecimal(it.price) * BigDecimal(line.amount) }
        val program = line.program ?: StandInData.programs.filter { it.type == line.machine?.type }.minByOrNull { BigDecimal(it.price) }
        return BigDecimal(program?.price ?: "0.00")
    }

    private fun total(session: Session) =
        session.lines.fold(BigDecimal("0.00")) { sum, line -> sum + price(line) }

    /** A started cart is the last order; the next thing put in it starts a new one. */
    private fun cart(session: Session): ArrayList<Line> {
        if (session.started) {
            session.lines.clear()
            session.started = false
        }
        return session.lines
    }

    private fun machineJson(machine: Machine, user: User, language: String, shown: Booking? = null): JSONObject {
        val now = now()
        val reservation = bookings.firstOrNull { it.machine == machine && it.from <= now && now < it.until }
        val next = shown ?: bookings.filter { it.machine == machine && it.extended && it.from > now }.minByOrNull { it.from }
        val busy = machine.busyUntil > now
        val status = when {
            machine.broken -> "broken"
            busy -> "busy"
            reservation?.userId == user.id -> "reserved_for_me"
            reservation != null -> "reserved"
            else -> "available"
        }
        val secLeft = when {
            busy -> (machine.busyUntil - now) / 1000
            reservation != null -> (reservation.until - now) / 1000
            else -> 0L
        }
        return JSONObject().put("id", machine.id).put("name", machine.name).put("size", machine.size)
            .put("type", machine.type).put("manufacturerCode", machine.manufacturer)
            .put("isBroken", machine.broken).put("isBusy", busy).put("isAvailable", status == "available")
            .put("isReserved", reservation != null).put("isReservedForMe", status == "reserved_for_me")
            .put("statusName", text("machine_status_$status", language)).put("secLeft", secLeft)
            .put("showTimeLeft", secLeft > 0)
            .put("hasExtraReservation", next != null).put("hasExtraReservationForMe", next?.userId == user.id)
            .put("extraReservationTime", next?.let { format("yyyy-MM-dd HH:mm:ss", it.from) } ?: "")
    }

    /** Free, or held by this user's reservation; null takes only a free machine. */
    private fun usable(machine: Machine, user: User?): Boolean {
        val now = now()
        val reservation = bookings.firstOrNull { it.machine == machine && it.from <= now && now < it.until }
        return !machine.broken && machine.busyUntil <= now && (reservation == null || reservation.userId == user?.id)
    }

    private fun extendedBooking(machine: Machine, from: Long) =
        bookings.firstOrNull { it.machine == machine && it.from < from + 3_600_000L && from < it.until }

    private fun user(c: Call): User {
        val token = accessTokens[c.token] ?: throw Failure(failure(401, "invalid_token", "The access token provided is invalid."))
        if (token.expiresAt <= now()) throw Failure(failure(401, "expired_token", "The access token provided has expired."))
        return user(token.userId)
    }

    private fun user(id: Long) = users.first { it.id == id }

    private fun location(c: Call) = locations.firstOrNull { it.id == c.locationId }
        ?: throw Failure(failure(404, "location_not_found", "Choose a laundry first."))

    private fun session(c: Call, user: User) = sessions[c.sessionId]?.takeIf { it.userId == user.id }
        ?: throw Failure(failure(404, "session_not_found", "No session; choose a laundry first."))

    private fun machine(id: String, locationId: Long?) = machines.firstOrNull {
        it.id == id.toLongOrNull() && (locationId == null || it.locationId == locationId)
    } ?: throw Failure(failure(404, "machine_not_found", "No such machine here."))

    private fun translations(): Reply {
        val texts = JSONObject()
        StandInData.languages.forEachIndexed { i, (code, _) ->
            texts.put(code, JSONObject(StandInData.texts.mapValues { if (i == 0) it.value.first else it.value.second }))
        }
        return ok("languages" to JSONArray(StandInData.languages.map { JSONObject().put("code", it.first).put("name", it.second) }),
                  "translations" to texts)
    }

    private fun text(key: String, language: String) =
        StandInData.texts[key]?.let { if (language == "lt") it.second else it.first } ?: key

    private fun text(byLanguage: Map<String, String>, c: Call) = byLanguage[c.language] ?: byLanguage.getValue("en")

    private fun payPage(id: Long?): Reply {
        val payment = payments[id] ?: return Reply(404, page("Payment", "<p>No such payment.</p>").body, "text/html; charset=utf-8")
        return page("Payment ${payment.id}", "<p>${payment.coinPackage.name}: ${payment.coinPackage.price}</p>" +
            "<p>This stand-in takes no money; the payment is ${payment.status}.</p>")
    }

    private fun page(title: String, body: String) =
        Reply(200, "<html><head><title>$title</title></head><body><h1>$title</h1>$body</body></html>", "text/html; charset=utf-8")

    private fun ok(vararg values: Pair<String, Any>) =
        Reply(200, JSONObject().put("success", true).also { json -> values.forEach { json.put(it.first, it.second) } }.toString())

    private fun items(items: List<JSONObject>) = ok("items" to JSONArray(items))

    private fun refused(code: String, message: String, errors: List<String> = emptyList()) = failure(200, code, message, errors)

    private fun failure(status: Int, code: String, message: String, errors: List<String> = emptyList()): Reply {
        val json = JSONObject().put("success", false).put("error", JSONObject().put("code", code).put("message", message))
        if (errors.isNotEmpty()) json.put("errors", JSONArray(errors))
        return Reply(status, json.toString())
    }

    private fun now() = System.currentTimeMillis()

    private fun format(pattern: String, time: Long) = SimpleDateFormat(pattern, Locale.US).format(Date(time))

    /** The start of an hour on a yyyy-MM-dd day, in this machine's time zone. */
    private fun slot(date: String, hour: Int): Long = try {
        SimpleDateFormat("yyyy-MM-dd H", Locale.US).apply { isLenient = false }.parse("$date $hour")!!.time
    } catch (e: Exception) {
        throw Failure(failure(400, "invalid_input", "Unknown date."))
    }
}
