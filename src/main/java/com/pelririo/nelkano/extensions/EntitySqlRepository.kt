/*
 * Stores each owner's JSON state across four SQLite tables and rebuilds it on read. The state
 * holds definitions, records, a revision and any other keys. initialize creates the tables and
 * migrates a legacy namespaces table by passing each stored blob through read and then write.
 * write compares the new state with a Snapshot from read and touches only changed type rows,
 * record rows and their field-index rows, so it needs the snapshot of the same owner. indexed
 * answers equality filters from entity_fields.
 */
package com.pelririo.nelkano.extensions

import org.json.JSONObject

object EntitySqlRepository {
    /**
     * definitions and bodies keep the serialized strings keyed by type and by (type, id), which
     * lets write detect changes by string equality.
     */
    data class Snapshot(
        val state:JSONObject,
        val definitions:Map<String,String>,
        val revisions:Map<Pair<String,String>,Long>,
        val bodies:Map<Pair<String,String>,String>
    )
    fun initialize(db:EntitySqlConnection){
        db.execute("CREATE TABLE IF NOT EXISTS entity_meta(owner TEXT PRIMARY KEY NOT NULL,revision INTEGER NOT NULL,flags INTEGER NOT NULL,extra TEXT NOT NULL)")
        db.execute("CREATE TABLE IF NOT EXISTS entity_types(owner TEXT NOT NULL,name TEXT NOT NULL,body TEXT NOT NULL,PRIMARY KEY(owner,name))")
        db.execute("CREATE TABLE IF NOT EXISTS entity_records(owner TEXT NOT NULL,type TEXT NOT NULL,id TEXT NOT NULL,body TEXT NOT NULL,PRIMARY KEY(owner,type,id))")
        db.execute("CREATE TABLE IF NOT EXISTS entity_fields(owner TEXT NOT NULL,type TEXT NOT NULL,field TEXT NOT NULL,value TEXT NOT NULL,id TEXT NOT NULL,PRIMARY KEY(owner,type,field,id))")
        db.execute("CREATE INDEX IF NOT EXISTS entity_fields_lookup ON entity_fields(owner,type,field,value)")
        /**
         * Without a legacy table there is nothing to migrate.
         */
        if(db.query("SELECT name FROM sqlite_master WHERE type='table' AND name='namespaces'").isEmpty()) return
        // Migrate the legacy namespaces table, reading each stored value in 65536-character chunks
        db.query("SELECT owner,length(value) FROM namespaces").forEach{row->
            val owner=row[0]!!;require(row[1]!!.toInt()<=16777216){"entity-legacy-size"}
            // substr is 1-based, so a 150000-character value is read at offsets 1, 65537 and
            // 131073.
            val text=StringBuilder();var from=1;while(from<=row[1]!!.toInt()){text.append(db.query("SELECT substr(value,?,65536) FROM namespaces WHERE owner=?",listOf(from.toString(),owner)).single()[0]);from+=65536}
            // Reading first hands write the owner's existing rows, so the migrated state replaces
            // them.
            write(db,owner,read(db,owner),JSONObject(text.toString()))
        }
        /**
         * An exception during migration skips this drop and leaves the legacy table in place.
         */
        db.execute("DROP TABLE namespaces")
    }
    fun read(db:EntitySqlConnection,owner:String):Snapshot{
        val meta=db.query("SELECT revision,flags,extra FROM entity_meta WHERE owner=?",listOf(owner)).firstOrNull()
        // Without a meta row the state starts as an empty object.
        val defs=meta?.let{JSONObject(it[2]!!).put("revision",it[0]!!.toLong())}?:JSONObject()
        val bodies=linkedMapOf<String,String>();val definitions=JSONObject();db.query("SELECT name,body FROM entity_types WHERE owner=?",listOf(owner)).forEach{bodies[it[0]!!]=it[1]!!;definitions.put(it[0]!!,JSONObject(it[1]!!))}
        val records=defs.optJSONObject("records")?:JSONObject();val revisions=linkedMapOf<Pair<String,String>,Long>()
        // Every record body must hold a numeric revision, or getLong throws.
        db.query("SELECT type,id,body FROM entity_records WHERE owner=?",listOf(owner)).forEach{row->val type=row[0]!!;val id=row[1]!!;val value=JSONObject(row[2]!!);(records.optJSONObject(type)?:JSONObject().also{records.put(type,it)}).put(id,value);revisions[type to id]=value.getLong("revision")}
        // Flag bit 1: definitions were present, bit 2: records were present
        val flags=meta?.get(1)?.toInt()?:0
        // The flags keep an empty definitions or records key after a round trip; for example, a
        // state of {records:{}} stores flags 2 and reads back with records.
        if(bodies.isNotEmpty()||flags and 1!=0)defs.put("definitions",definitions)
        if(revisions.isNotEmpty()||flags and 2!=0)defs.put("records",records)
        val originals=linkedMapOf<Pair<String,String>,String>()
        records.keys().forEach{type->val entries=records.getJSONObject(type);entries.keys().forEach{id->originals[type to id]=entries.getJSONObject(id).toString()}}
        return Snapshot(defs,bodies,revisions,originals)
    }
    // Numbers are normalized to doubles so that equal values of different numeric types index alike
    fun scalar(value:Any)=if(value is Number)"n:"+value.toDouble() else value.javaClass.name+":"+value
    /**
     * Returns null when there are no filters, otherwise the ids that match every filter. Values
     * must already be in scalar form; for example, 3 is stored as n:3.0.
     */
    fun indexed(db:EntitySqlConnection,owner:String,type:String,filters:Map<String,String>):Set<String>?=if(filters.isEmpty())null else filters.map{filter->db.query("SELECT id FROM entity_fields WHERE owner=? AND type=? AND field=? AND value=?",listOf(owner,type,filter.key,filter.value)).map{it[0]!!}.toSet()}.reduce{configurations,current->configurations intersect current}
    fun write(db:EntitySqlConnection,owner:String,before:Snapshot,state:JSONObject){
        // A missing definitions or records key counts as empty, which removes all previous rows of
        // that kind.
        val definitions=state.optJSONObject("definitions")?:JSONObject();val records=state.optJSONObject("records")?:JSONObject();val changedTypes=mutableSetOf<String>()
        // A removed type loses its definition and all its index rows, but its records are deleted
        // only if they are absent from the new records.
        before.definitions.keys.filterNot{definitions.has(it)}.forEach{db.execute("DELETE FROM entity_types WHERE owner=? AND name=?",listOf(owner,it));db.execute("DELETE FROM entity_fields WHERE owner=? AND type=?",listOf(owner,it))}
        definitions.keys().forEach{name->
            val body=definitions.getJSONObject(name).toString()
            // Changed types are remembered so that their records get reindexed even when
            // unchanged.
            if(body!=before.definitions[name]){db.execute("INSERT OR REPLACE INTO entity_types(owner,name,body) VALUES(?,?,?)",listOf(owner,name,body));changedTypes+=name}
        }
        val retained=mutableSetOf<Pair<String,String>>()
        records.keys().forEach{type->
            val collection=records.getJSONObject(type)
            collection.keys().forEach{id->
                val key=type to id;retained+=key;val record=collection.getJSONObject(id);val changed=record.toString()!=before.bodies[key]
                if(changed)db.execute("INSERT OR REPLACE INTO entity_records(owner,type,id,body) VALUES(?,?,?,?)",listOf(owner,type,id,record.toString()))
                // A changed definition may list different indexes, so its records are reindexed
                // too.
                if(changed||type in changedTypes){
                    // Every record needs a data object, or getJSONObject throws.
                    db.execute("DELETE FROM entity_fields WHERE owner=? AND type=? AND id=?",listOf(owner,type,id));val indexes=definitions.optJSONObject(type)?.optJSONArray("indexes");val data=record.getJSONObject("data")
                    for(index in 0 until(indexes?.length()?:0)){
                        // Only indexed fields present in data get a row.
                        val field=indexes!!.getString(index);if(data.has(field))db.execute("INSERT INTO entity_fields(owner,type,field,value,id) VALUES(?,?,?,?,?)",listOf(owner,type,field,scalar(data.get(field)),id))
                    }
                }
            }
        }
        // Records from the previous snapshot that are missing now are deleted along with their
        // index rows.
        before.revisions.keys.filterNot{it in retained}.forEach{db.execute("DELETE FROM entity_records WHERE owner=? AND type=? AND id=?",listOf(owner,it.first,it.second));db.execute("DELETE FROM entity_fields WHERE owner=? AND type=? AND id=?",listOf(owner,it.first,it.second))}
        val extra=JSONObject()
        // revision has its own column, and definitions and records have their own tables.
        state.keys().forEach{if(it!="definitions"&&it!="records"&&it!="revision")extra.put(it,state.get(it))}
        if(state.has("records")){
            // Empty collections leave no entity_records rows, so they are kept here to survive
            // read.
            val empty=JSONObject();records.keys().forEach{if(records.getJSONObject(it).length()==0)empty.put(it,JSONObject())};extra.put("records",empty)
        }
        // Bit 1 marks that definitions was present and bit 2 that records was present.
        val flags=(if(state.has("definitions"))1 else 0)+if(state.has("records"))2 else 0
        // An empty state drops the meta row, so read then returns an empty object.
        if(state.length()==0) db.execute("DELETE FROM entity_meta WHERE owner=?",listOf(owner))
        else db.execute("INSERT OR REPLACE INTO entity_meta(owner,revision,flags,extra) VALUES(?,?,?,?)",listOf(owner,state.optLong("revision",0),flags,extra.toString()))
    }
    /**
     * Clears the owner from all four tables.
     */
    fun delete(db:EntitySqlConnection,owner:String){listOf("entity_fields","entity_records","entity_types","entity_meta").forEach{db.execute("DELETE FROM $it WHERE owner=?",listOf(owner))}}
}
