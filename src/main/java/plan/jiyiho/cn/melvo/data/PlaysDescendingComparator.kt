/*
 * Orders songs by play count, highest first, e.g. 5 before 2.
 */
package plan.jiyiho.cn.melvo.data

import kotlin.comparisons.compareValues

class PlaysDescendingComparator : Comparator<Song> {
    override fun compare(a: Song, b: Song) = compareValues(b.plays, a.plays)
}
