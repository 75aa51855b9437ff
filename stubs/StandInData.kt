/*
 * Seed data of the stand-in for the laundry backend (see StandInServer.kt): two laundry
 * locations with their machines, programs, detergents, washcoin packages and payment types, two
 * users, the FAQ, the terms and the app's texts in English and Lithuanian.
 */
package stubs

import java.math.BigDecimal

internal class Location(
    val id: Long, val name: String, val address: String, val latitude: Double, val longitude: Double,
    val basicReservation: Boolean, val extendedReservation: Boolean, val externalLockers: Boolean,
    val washCoins: Boolean, val paymentTypes: List<Pair<String, String>>
)

internal class Machine(
    val id: Long, val locationId: Long, val name: String, val size: String, val type: Int,
    val manufacturer: String, val broken: Boolean = false
) {
    var busyUntil = 0L
    var startedBy = 0L
}

/** Names and descriptions are by language code. */
internal class Program(
    val id: Long, val type: Int, val price: String, val temperature: Int, val duration: Int,
    val name: Map<String, String>, val description: Map<String, String>
)

internal class Detergent(val id: Long, val locationId: Long, val name: Map<String, String>,
                         val description: Map<String, String>, val price: String)

internal class CoinPackage(val id: Long, val locationId: Long, val name: String, val description: String,
                           val price: String, val amount: String)

internal class User(
    val id: Long, var email: String, var phone: String, var firstName: String, var lastName: String,
    var password: String, var confirmed: Boolean = true, var locationId: Long? = null,
    var wallet: BigDecimal = BigDecimal("0.00")
) {
    var isCompany = false
    var companyName = ""
    var companyCode = ""
    var address = ""
    var vat = ""
    var newsletter = false
    var notifications = false
    var pushToken = ""
}

internal object StandInData {

    val languages = listOf("en" to "English", "lt" to "Lietuvių")

    fun locations() = listOf(
        Location(1, "High Street Laundry", "12 High Street, London", 51.5072, -0.1276,
                 basicReservation = true, extendedReservation = true, externalLockers = false,
                 washCoins = true, paymentTypes = listOf("card" to "Payment card", "bank" to "Bank link")),
        Location(2, "Riverside Laundry", "3 Upės g., Vilnius", 54.6872, 25.2797,
                 basicReservation = false, extendedReservation = true, externalLockers = true,
                 washCoins = true, paymentTypes = listOf("card" to "Payment card")))

    fun machines() = listOf(
        Machine(101, 1, "Washer 1", "8 kg", 1, "electrolux"),
        Machine(102, 1, "Washer 2", "8 kg", 1, "maytag"),
        Machine(103, 1, "Washer 3", "12 kg", 1, "electrolux", broken = true),
        Machine(104, 1, "Dryer 1", "10 kg", 2, "electrolux"),
        Machine(105, 1, "Dryer 2", "10 kg", 2, "maytag"),
        Machine(201, 2, "Washer 1", "7 kg", 1, "electrolux"),
        Machine(202, 2, "Dryer 1", "8 kg", 2, "electrolux"))

    val programs = listOf(
        Program(1, 1, "3.50", 60, 55, mapOf("en" to "Cotton", "lt" to "Medvilnė"),
                mapOf("en" to "Towels, bedding and whites", "lt" to "Rankšluosčiai, patalynė ir balti drabužiai")),
        Program(2, 1, "3.00", 40, 40, mapOf("en" to "Synthetics", "lt" to "Sintetika"),
                mapOf("en" to "Shirts and sportswear", "lt" to "Marškiniai ir sportinė apranga")),
        Program(3, 1, "2.50", 30, 20, mapOf("en" to "Quick wash", "lt" to "Greitas skalbimas"),
                mapOf("en" to "Lightly worn clothes", "lt" to "Mažai dėvėti drabužiai")),
        Program(4, 2, "2.00", 70, 45, mapOf("en" to "High heat", "lt" to "Aukšta temperatūra"),
                mapOf("en" to "Cotton and towels", "lt" to "Medvilnė ir rankšluosčiai")),
        Program(5, 2, "1.50", 50, 30, mapOf("en" to "Low heat", "lt" to "Žema temperatūra"),
                mapOf("en" to "Delicates and synthetics", "lt" to "Švelnūs audiniai ir sintetika")))

    val detergents = listOf(
        Detergent(11, 1, mapOf("en" to "Liquid detergent", "lt" to "Skystas ploviklis"),
                  mapOf("en" to "One dose for a full load", "lt" to "Viena dozė pilnam būgnui"), "0.50"),
        Detergent(12, 1, mapOf("en" to "Fabric softener", "lt" to "Audinių minkštiklis"),
                  mapOf("en" to "Soft and fresh", "lt" to "Minkšta ir gaivu"), "0.40"),
        Detergent(13, 1, mapOf("en" to "Stain remover", "lt" to "Dėmių valiklis"),
                  mapOf("en" to "For stubborn stains", "lt" to "Įsisenėjusioms dėmėms"), "0.60"))

    val coinPackages = listOf(
        CoinPackage(21, 1, "10 washcoins", "10 washcoins for 10.00", "10.00", "10.00"),
        CoinPackage(22, 1, "25 washcoins", "25 washcoins for 20.00", "20.00", "25.00"),
        CoinPackage(23, 2, "10 washcoins", "10 washcoins for 10.00", "10.00", "10.00"))

    fun users() = listOf(
        User(1, "jonas@example.com", "+37060000001", "Jonas", "Jonaitis", "secret1", locationId = 1,
             wallet = BigDecimal("5.00")),
        User(2, "amy@example.com", "+447700900123", "Amy", "Brown", "secret2"))

    val faq = listOf(
        mapOf("en" to ("How do I start a machine?" to "Pick the machine and its program, pay, then press start on the machine."),
              "lt" to ("Kaip paleisti mašiną?" to "Pasirinkite mašiną ir programą, sumokėkite ir paspauskite mašinos paleidimo mygtuką.")),
        mapOf("en" to ("What are washcoins?" to "Prepaid credit of a laundry that has a wallet; buy a package and pay your washes from it."),
              "lt" to ("Kas yra skalbimo monetos?" to "Iš anksto apmokėtas skalbyklos kreditas; nusipirkite paketą ir juo mokėkite už skalbimus.")),
        mapOf("en" to ("Can I book a washer?" to "Yes, where the laundry offers it: for the next 15 minutes, or an hour on one of the next seven days."),
              "lt" to ("Ar galiu rezervuoti skalbyklę?" to "Taip, jei skalbykla tai siūlo: 15 minučių arba valandai per artimiausias septynias dienas.")))

    val terms = mapOf(
        "en" to "<h2>Terms and conditions</h2><p>Payments are final once a machine has started.</p>" +
            "<h2>Privacy</h2><p>We keep your name, e-mail and phone to run your account.</p>",
        "lt" to "<h2>Taisyklės ir sąlygos</h2><p>Mokėjimai negrąžinami, kai mašina paleista.</p>" +
            "<h2>Privatumas</h2><p>Saugome jūsų vardą, el. paštą ir telefoną paskyrai valdyti.</p>")

    /** Key to (English, Lithuanian). */
    val texts = mapOf(
        "address" to ("Address" to "Adresas"),
        "code_invalid" to ("The code is wrong." to "Neteisingas kodas."),
        "company_code" to ("Company code" to "Įmonės kodas"),
        "company_name" to ("Company name" to "Įmonės pavadinimas"),
        "dialog_machine_selected_prefix" to ("Machine" to "Mašina"),
        "email" to ("E-mail" to "El. paštas"),
        "email_or_phone" to ("E-mail or phone" to "El. paštas arba telefonas"),
        "error" to ("Something went wrong." to "Įvyko klaida."),
        "error_confirm_cart" to ("The order could not be confirmed." to "Užsakymo patvirtinti nepavyko."),
        "error_empty_ticket" to ("Please describe the problem." to "Aprašykite problemą."),
        "error_location_permission_needed" to ("Allow location access to find the closest laundry." to "Leiskite nustatyti vietą, kad rastume artimiausią skalbyklą."),
        "error_login_form" to ("Enter your e-mail or phone and password." to "Įveskite el. paštą arba telefoną ir slaptažodį."),
        "error_machines_start" to ("The machines could not be started." to "Mašinų paleisti nepavyko."),
        "error_passwords_must_match" to ("The passwords must match." to "Slaptažodžiai turi sutapti."),
        "error_payment_error" to ("Payment failed" to "Mokėjimas nepavyko"),
        "error_payment_error_description" to ("The payment was not completed. No money was taken." to "Mokėjimas neatliktas. Pinigai nenuskaičiuoti."),
        "error_select_addon" to ("The add-on could not be added." to "Priedo pridėti nepavyko."),
        "error_select_machine" to ("The machine could not be selected." to "Mašinos pasirinkti nepavyko."),
        "error_select_program" to ("The program could not be selected." to "Programos pasirinkti nepavyko."),
        "error_submit_report" to ("The report could not be sent." to "Pranešimo išsiųsti nepavyko."),
        "error_update_profile" to ("The profile could not be saved." to "Profilio išsaugoti nepavyko."),
        "first_name" to ("First name" to "Vardas"),
        "fragment_profile_successfully_updated" to ("Profile saved." to "Profilis išsaugotas."),
        "last_name" to ("Last name" to "Pavardė"),
        "no_machines" to ("No machines here." to "Čia nėra mašinų."),
        "ok" to ("OK" to "Gerai"),
        "password" to ("Password" to "Slaptažodis"),
        "password_reset_instructions_sent" to ("We sent you an e-mail to reset the password." to "Išsiuntėme el. laišką slaptažodžiui atkurti."),
        "phone_number" to ("Phone number" to "Telefono numeris"),
        "repeat_password" to ("Repeat password" to "Pakartokite slaptažodį"),
        "report_submit_success" to ("Thank you, the report was sent." to "Ačiū, pranešimas išsiųstas."),
        "select_amount" to ("Select amount" to "Pasirinkite kiekį"),
        "select_coin_package" to ("Select a washcoin package" to "Pasirinkite monetų paketą"),
        "select_detergent" to ("Select a detergent" to "Pasirinkite ploviklį"),
        "select_payment_type" to ("Select payment type" to "Pasirinkite mokėjimo būdą"),
        "select_program" to ("Select a program" to "Pasirinkite programą"),
        "start" to ("Start" to "Pradėti"),
        "start_machines_aliance" to ("Press start on each machine to begin." to "Paspauskite kiekvienos mašinos paleidimo mygtuką."),
        "topup_succesful" to ("Top-up successful" to "Papildyta sėkmingai"),
        "topup_sucessful_description" to ("The washcoins are in your wallet." to "Monetos įskaitytos į jūsų piniginę."),
        "vat_code" to ("VAT code" to "PVM kodas"),
        "you_can_login" to ("Your account is ready; you can log in." to "Paskyra paruošta, galite prisijungti."),
        "booking_confirmation" to ("Booking confirmed" to "Rezervacija patvirtinta"),
        "close" to ("Close" to "Uždaryti"),
        "dialog_machine_selected_go_on" to ("Continue" to "Tęsti"),
        "dialog_machine_selected_more" to ("Select another machine" to "Pasirinkti dar vieną mašiną"),
        "error_extended_reservation" to ("The reservation failed." to "Rezervuoti nepavyko."),
        "extended_reservation_success" to ("Reserved for" to "Rezervuota"),
        "reservation_success" to ("The machine is reserved for you for 15 minutes" to "Mašina jums rezervuota 15 minučių"),
        "retry" to ("Try again" to "Bandyti dar kartą"),
        // Layout labels.
        "app_deprecated" to ("This version of the app is no longer supported." to "Ši programėlės versija nebepalaikoma."),
        "back" to ("Back" to "Atgal"),
        "basic_reservation" to ("Reserve now (15 min)" to "Rezervuoti dabar (15 min.)"),
        "book" to ("Book" to "Rezervuoti"),
        "book_washer" to ("Book a washer" to "Rezervuoti skalbyklę"),
        "booked_machines" to ("Booked machines" to "Rezervuotos mašinos"),
        "buy_addons" to ("Buy add-ons" to "Pirkti priedus"),
        "buy_dryer" to ("Buy dryer" to "Pirkti džiovyklę"),
        "buy_locker" to ("Lockers" to "Spintelės"),
        "buy_washcoins" to ("Buy washcoins" to "Pirkti monetų"),
        "buy_washer" to ("Buy washer" to "Pirkti skalbyklę"),
        "cancel" to ("Cancel" to "Atšaukti"),
        "company" to ("Company" to "Įmonė"),
        "create_account" to ("Create account" to "Sukurti paskyrą"),
        "default_location" to ("Default laundry" to "Numatytoji skalbykla"),
        "download_new_app" to ("Download the new app" to "Atsisiųsti naują programėlę"),
        "enter_sms_code" to ("Enter the code we sent you by SMS" to "Įveskite SMS žinute gautą kodą"),
        "extended_reservation" to ("Reserve a day and hour" to "Rezervuoti dieną ir valandą"),
        "forgot_password" to ("Forgot password?" to "Pamiršote slaptažodį?"),
        "language" to ("Language" to "Kalba"),
        "laundry_details" to ("Laundry details" to "Skalbimo informacija"),
        "login" to ("Log in" to "Prisijungti"),
        "no_booked_machines" to ("No booked machines." to "Rezervuotų mašinų nėra."),
        "no_ordered_machines" to ("No ordered machines." to "Užsakytų mašinų nėra."),
        "no_reservations" to ("No reservations." to "Rezervacijų nėra."),
        "ordered_machines" to ("Ordered machines" to "Užsakytos mašinos"),
        "push_notifications" to ("Push notifications" to "Pranešimai"),
        "report_problem_description" to ("Describe the problem" to "Aprašykite problemą"),
        "save" to ("Save" to "Išsaugoti"),
        "select" to ("Select" to "Pasirinkti"),
        "select_day" to ("Select a day" to "Pasirinkite dieną"),
        "select_machines" to ("Select machines" to "Pasirinkite mašinas"),
        "select_time" to ("Select a time" to "Pasirinkite laiką"),
        "send_report" to ("Send" to "Siųsti"),
        "skip_addons" to ("Continue without add-ons" to "Tęsti be priedų"),
        "starting_machines" to ("Starting the machines…" to "Mašinos paleidžiamos…"),
        "submit" to ("Submit" to "Pateikti"),
        "subscribe_newsletter" to ("Subscribe to the newsletter" to "Prenumeruoti naujienlaiškį"),
        "subtotal" to ("Subtotal" to "Tarpinė suma"),
        "verify" to ("Verify" to "Patvirtinti"),
        // Drawer items and the titles of the screens they open.
        "home" to ("Home" to "Pradžia"),
        "profile" to ("Profile" to "Profilis"),
        "reservations" to ("Reservations" to "Rezervacijos"),
        "order_history" to ("Order history" to "Užsakymų istorija"),
        "faq" to ("FAQ" to "DUK"),
        "terms_and_privacy" to ("Terms and privacy" to "Taisyklės ir privatumas"),
        "report_problem" to ("Report a problem" to "Pranešti apie problemą"),
        "settings" to ("Settings" to "Nustatymai"),
        "logout" to ("Log out" to "Atsijungti"),
        // Error codes of this server that the app shows translated.
        "invalid_credentials" to ("The e-mail, phone or password is wrong." to "Neteisingas el. paštas, telefonas arba slaptažodis."),
        "account_not_confirmed" to ("Confirm your phone first." to "Pirmiausia patvirtinkite telefoną."),
        "user_exists" to ("An account with this e-mail or phone exists." to "Paskyra su šiuo el. paštu arba telefonu jau yra."),
        "invalid_input" to ("Please check the fields." to "Patikrinkite laukus."),
        "invalid_token" to ("Please log in again." to "Prisijunkite iš naujo."),
        "expired_token" to ("Please log in again." to "Prisijunkite iš naujo."),
        // Machine states, sent as statusName.
        "machine_status_available" to ("Select" to "Pasirinkti"),
        "machine_status_busy" to ("Busy" to "Užimta"),
        "machine_status_reserved" to ("Reserved" to "Rezervuota"),
        "machine_status_reserved_for_me" to ("Your reservation" to "Jūsų rezervacija"),
        "machine_status_broken" to ("Out of order" to "Sugedusi"))
}
