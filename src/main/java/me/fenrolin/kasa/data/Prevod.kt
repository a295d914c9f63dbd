package me.fenrolin.kasa.data

import java.util.Locale

/** English for exactly the texts that the screens pass to [t]. */
private val ENGLISH = mapOf(
    "Štampač" to "Printer",
    "APLIKACIJA JE ZAKLJUČANA" to "THE APP IS LOCKED",
    "Sistem je zaključao aplikaciju zbog neizmirenih dugovanja." to
        "The system has locked the app because of unpaid debts.",
    "Ukoliko imate dokaz o izmirenim obavezama, kontaktirajte podršku:" to
        "If you have proof that your obligations are settled, contact support:",
    "Licenca je istekla" to "The licence has expired",
    "Provjera je automatska — čim se evidentira uplata, aplikacija se otključava sama." to
        "The check is automatic — as soon as the payment is recorded, the app unlocks by itself.",
    "Razumijem" to "I understand",
    "Licenca ističe DANAS" to "The licence expires TODAY",
    "Licenca ističe SJUTRA" to "The licence expires TOMORROW",
    "Licenca ističe za" to "The licence expires in",
    "dana" to "days",
    "Aplikacija i dalje radi normalno." to "The app still works normally.",
    "Nakon isteka roka biće zaključana i računi se neće moći izdavati." to
        "After the deadline it will be locked and no receipts can be issued.",
    "Važi do" to "Valid until",
    "Ako ste sve obaveze izmirili, javite se podršci:" to "If you have settled all obligations, contact support:",
)

/** [text] in the device's language; the text itself where there is no translation. */
fun t(text: String): String =
    if (Locale.getDefault().language == "en") ENGLISH[text] ?: text else text
