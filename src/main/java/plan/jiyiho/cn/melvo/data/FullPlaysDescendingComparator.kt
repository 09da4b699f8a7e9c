package plan.jiyiho.cn.melvo.data

import kotlin.comparisons.compareValues

/** Orders songs by full plays, most first. */
class FullPlaysDescendingComparator : Comparator<Song> {
    /**
     * Arguments are swapped; equal counts return 0, leaving order to a tie-breaker.
     */
    override fun compare(a: Song, b: Song) = compareValues(b.fullPlays, a.fullPlays)
}
