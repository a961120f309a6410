/*
 * Holds an owner number, a version string and two string lists, es and en.
 */
package com.pelririo.nelkano.application

data class CommunityRulesNotice(val owner: Int, val version: String, val es: List<String>, val en: List<String>)
