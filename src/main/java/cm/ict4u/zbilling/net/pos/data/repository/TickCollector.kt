package cm.ict4u.zbilling.net.pos.data.repository

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

// Le tick est un signal : sa valeur n'a pas d'importance, le déclencher suffit.
internal class TickCollector(private val repository: OfflineSalesRepository) : FlowCollector<Long> {
    /**
     * The producer stays suspended through the delay and tick, so ticks never overlap.
     */
    override suspend fun emit(value: Long) {
        // Attend 2 s avant chaque tick.
        delay(2_000)
        repository.tick()
    }
}
