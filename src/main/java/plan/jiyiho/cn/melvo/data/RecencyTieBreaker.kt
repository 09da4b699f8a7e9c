package plan.jiyiho.cn.melvo.data

import kotlin.comparisons.compareValues

/** Breaks ties of [base] by recency rank; songs without a rank sort last. */
class RecencyTieBreaker(
    private val base: Comparator<Song>,
    private val recency: HashMap<String, Int>
) : Comparator<Song> {
    override fun compare(a: Song, b: Song): Int {
        val c = base.compare(a, b)
        if (c != 0) return c
        // Int.MAX_VALUE puts unranked songs after all ranked ones; lower rank sorts first.
        val ra = recency[a.id] ?: Int.MAX_VALUE
        val rb = recency[b.id] ?: Int.MAX_VALUE
        return compareValues(ra, rb)
    }
}
