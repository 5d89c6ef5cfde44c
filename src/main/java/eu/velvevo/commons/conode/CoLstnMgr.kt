/*
 * Holds the ICoLstnChild listeners as a plain ArrayList.
 */
package eu.velvevo.commons.conode

class CoLstnMgr : ArrayList<ICoLstnChild>()
