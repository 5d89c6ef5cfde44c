package eu.velvevo.commons.util.coder

import java.util.BitSet
import kotlin.random.Random

/**
 * A BitSet to get unused random Int.
 *
 * When get a random Int :
 *  - Check if a new range increment is needed and add it. If no increment can be added throw an exception.
 *  - A Int is randomly selected in the available range.
 *
 * While looking for a random Int :
 *  - Each used Int found before the first available one increments the start point of next random search.
 *
 *
 */
open class RandomFromBitSet constructor(val initSize:Int,  val growSize:Int = initSize ) : BitSet(initSize) {

  var randSetSize:Int = initSize
  var randSearchStart:Int = 0

  open fun nextInt():Int {
    // Only ever grows, since no index is cleared here.
    var randUsedCount = cardinality()
    if (randSetSize - randUsedCount == 0) {
      if (growSize == 0) throw Exception("No more available integer")
      // Every index below the old size is in use, so the search can begin at the old size.
      randSearchStart = randSetSize
      randSetSize += growSize
      set(randSetSize -1)
      clear(randSetSize -1)
    }
    // Picks the n-th free slot among those left; with randSetSize 10 and 3 used, randAvailIdx is
    // in 0..6.
    val randAvailIdx = Random.nextInt(randSetSize - randUsedCount)
    var currentAvailCount = 0
    for (candidateIndex in randSearchStart until randSetSize) {
      if(!get(candidateIndex)) {
        if(currentAvailCount == randAvailIdx) {
          set(candidateIndex)
          return candidateIndex
        }
        currentAvailCount++
      }else if (currentAvailCount == 0) randSearchStart++
    }
    throw Exception("Unable to find an available random integer")

  }

  /** A freed index below the search start moves the start back to it, so that it can be found again. */
  override fun clear(bitIndex: Int) {
    super.clear(bitIndex)
    if (bitIndex < randSearchStart) randSearchStart = bitIndex
  }

  override fun clear() {
    super.clear()
    randSearchStart = 0
  }

}
