/*
 * Minimal SQL interface: execute runs statements with bound arguments, and query returns rows of
 * nullable strings.
 */
package com.pelririo.nelkano.extensions

interface EntitySqlConnection { fun execute(sql:String,args:List<Any?> = emptyList()); fun query(sql:String,args:List<String> = emptyList()):List<List<String?>> }
