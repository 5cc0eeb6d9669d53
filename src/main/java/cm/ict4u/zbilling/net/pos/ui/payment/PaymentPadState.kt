package cm.ict4u.zbilling.net.pos.ui.payment

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cm.ict4u.zbilling.net.pos.domain.model.PaymentEntry
import cm.ict4u.zbilling.net.pos.domain.model.PaymentMethod

/**
 * État du pavé de saisie. Chaque mode porte son propre montant ; à l'initialisation, le premier
 * mode reçoit le montant global.
 */
class PaymentPadState {
    var methods by mutableStateOf<List<PaymentMethod>>(emptyList())
        private set
    var selectedUuid by mutableStateOf<String?>(null)
        private set
    var amounts by mutableStateOf<Map<String, Long>>(emptyMap())
        private set
    /**
     * True while the selected amount was proposed by the pad, so the next digit or quick amount
     * replaces it instead of extending it.
     */
    var proposed by mutableStateOf(false)
        private set

    val selected: PaymentMethod? get() = methods.firstOrNull { it.uuid == selectedUuid }
    val selectedAmount: Long get() = amounts[selectedUuid] ?: 0L
    val paid: Long get() = amounts.values.sum()

    /** Initialise (ou réinitialise) en proposant le montant global sur le premier mode. */
    fun reset(methods: List<PaymentMethod>, total: Long) {
        this.methods = methods
        val first = methods.firstOrNull()
        selectedUuid = first?.uuid
        amounts = if (first != null && total > 0) mapOf(first.uuid to total) else emptyMap()
        proposed = true
    }

    private fun setSelectedAmount(value: Long) {
        val uuid = selectedUuid ?: return
        // Zero or less removes the key, so amounts only holds positive values. Larger values are
        // capped at 999,999,999.
        amounts = if (value <= 0L) amounts - uuid
        else amounts + (uuid to value.coerceAtMost(MaxAmount))
    }

    /** Sélectionne/active un mode de paiement et l'initialise au complément si besoin. */
    fun select(method: PaymentMethod, total: Long) {
        selectedUuid = method.uuid
        // Only an empty mode is prefilled, with the unpaid rest. For example, a total of 10,000
        // with 6,000 paid gives 4,000.
        if ((amounts[method.uuid] ?: 0L) == 0L) {
            val remainder = total - paid
            if (remainder > 0) amounts = amounts + (method.uuid to remainder)
        }
        proposed = true
    }

    fun typeDigit(digit: Int) {
        setSelectedAmount(if (proposed) digit.toLong() else selectedAmount * 10 + digit)
        proposed = false
    }

    fun addQuick(amount: Long) {
        setSelectedAmount(if (proposed) amount else selectedAmount + amount)
        proposed = false
    }

    fun exact(total: Long) {
        // The selected mode takes what the others leave unpaid, never below zero.
        setSelectedAmount((total - (paid - selectedAmount)).coerceAtLeast(0L))
        proposed = true
    }

    fun backspace() {
        setSelectedAmount(selectedAmount / 10)
        proposed = false
    }

    fun clear() {
        setSelectedAmount(0L)
        proposed = false
    }

    /**
     * Répartition calculée : les modes non espèces sont servis en premier, l'espèce en dernier ;
     * chaque part est plafonnée au reste dû.
     */
    fun entries(total: Long): List<PaymentEntry> {
        // false sorts before true, so non-cash modes are served before cash. For example, a total
        // of 10,000 with card 4,000 and cash 10,000 gives card 4,000 and cash 6,000, with 10,000
        // tendered.
        val ordered = methods
            .filter { (amounts[it.uuid] ?: 0L) > 0L }
            .sortedBy { it.mode == "cash" }
        var remaining = total
        return ordered.mapNotNull { method ->
            val tendered = amounts.getValue(method.uuid)
            val applied = minOf(tendered, remaining)
            remaining -= applied
            if (applied > 0L) PaymentEntry(method.uuid, method.name, applied.toDouble(), tendered.toDouble(), method.mode) else null
        }
    }
}
