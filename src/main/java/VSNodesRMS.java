/*
 * Persists the node list of a PhoneVSNodes object in the RMS record store "VSUnits", one record
 * per node position. Each record holds name, IP, port, user and password as one newline-separated
 * UTF string. The constructor sizes the store from the number of node names and calls initDB.
 * initDB pads the store with default records, keeps each position's record id in recind and copies
 * the first MAXNUMREC records into the PhoneVSNodes object. Later edits go through writeVSRecord
 * with an id from getRecIdx, and resetDB rebuilds the store with defaults.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;


public class VSNodesRMS {

    static final String DB = "VSUnits";

    private RecordStore rs = null;
    private int numRec = 0;
    private int MAXNUMREC = 0;
    
    private PhoneVSNodes vsn = null;
    /**
     * recind[pos] is the record id that was loaded into node position pos; initDB fills it.
     */
    private int recind[] = null;

    /** Creates a new instance of VSNodesRMS */
    public VSNodesRMS(PhoneVSNodes vsn) {
    	this.vsn = vsn;
    	MAXNUMREC = this.vsn.getNodesNames().length;
        recind = new int[MAXNUMREC];
        
    	initDB();
    	
    }

    public int getRecIdx(int pos) {
        // Valid for pos 0 to MAXNUMREC-1; an entry stays 0 if initDB stopped before reaching it.
        return recind[pos];
    }

    public void initDB() {

         try {
        	/*
        	 * Abrir RecordStore para lectura y escritura
        	 * con create = true si no existe
        	 */
            rs = RecordStore.openRecordStore(DB, true);
            System.out.println("RMS existente con " + rs.getNumRecords() + " registros");
            /*
             * Siempre debe haber un numero fijo de registros vacios en la BD,
             * para no tener que fiarse luego de los ids.
             * Reservo MAXNUMREC = numero de vsnodes definidos en el cliente
             */
            int i = 0;
            while(rs.getNumRecords() < MAXNUMREC) {
            	i = addVSEmptyRecord();
            	// addVSEmptyRecord devuelve 0 si no pudo anadir el registro (p.ej. RMS lleno)
            	if (i == 0) break;
            	// The new record is rewritten with a newline after every field, the form
            	// readVSRecord needs to split five fields. The string stored by addVSEmptyRecord
            	// has no newline after its last field.
            	this.writeVSRecord(i, "empty", "", "80", "operator", "operator");
            }
            
            // Positions follow enumeration order, and records beyond MAXNUMREC are ignored. With
            // fewer records, nextRecordId throws, the catch below logs it, and later positions are
            // not set.
            RecordEnumeration recen = rs.enumerateRecords(null, null, false);
            String vsnd[] = null;
            for (i=0; i<MAXNUMREC; i++) {
            	recind[i] = recen.nextRecordId();
            	System.out.println("leyendo record: " + recind[i]);
            	vsnd = this.readVSRecord(recind[i]);
            	System.out.println("actualizando posicion " + i + " de BD RAM: con DB RMS " + recind[i]);
            	// Fields of a record that failed to parse arrive here as null.
            	vsn.setVSNode(i, vsnd[0], vsnd[1], vsnd[2], vsnd[3], vsnd[4]);
            }
            recen.destroy();
            
        } catch (Exception e) {
            // Every failure, including opening the store, is only logged, so rs may stay null.
            System.err.println("Problemas creando el recordstore: " + e);
        }
    }

    private String[] readVSRecord(int rid) {

    	byte[] recA = null;
    	String readstr = null;
    	String vsdata[] = new String[5];
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
            recA = rs.getRecord(rid);
            bais = new ByteArrayInputStream(recA);
            dis = new DataInputStream(bais);
            readstr = dis.readUTF();
            int pos = 0;
            int nextpos = 0;
            System.out.println("string leido de registro num. " + rid + "\n" + readstr);
            // Takes five fields, each ended by '\n' and trimmed; e.g.
            // "empty\n\n80\noperator\noperator\n" gives {"empty", "", "80", "operator",
            // "operator"}. A missing newline throws, leaving that field and all later ones null.
            for (int i=0; i<5; i++){
            	pos = nextpos;
            	nextpos = readstr.indexOf('\n', pos);
            	if (nextpos == -1)
            		throw new Exception("formato incorrecto de registro");
            	vsdata[i] = readstr.substring(pos, nextpos).trim();
            	nextpos++;
            }
        } catch (RecordStoreException rse) {
            System.err.println("error en VSNodesRMS.readVSRecord: " + rse);
        } catch (Exception ex) {
        	System.err.println("error en VSNodesRMS.readVSRecord: " + ex);
        }
        return vsdata;
    }

    public void writeVSRecord(int rid, String vsname, String vsip, String vsport, String vsuser,
    											String vspwd)
    {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos;
        byte[] recA = null;
        String writestr = null;

		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);
		// Every field ends with '\n', so a field that itself contains a newline shifts the later
		// fields when read back. writeUTF throws an IOException, only logged, if the encoded text
		// exceeds 65535 bytes.
		writestr = vsname + "\n" + vsip + "\n" + vsport + "\n" + vsuser + "\n" + vspwd + "\n";
		System.out.println("a punto de escribir record: " + rid + " con datos: \n" + writestr);

        try {
    		dos.writeUTF(writestr);
            recA = baos.toByteArray();
            // setRecord overwrites an existing record and does not create one, so rid must come
            // from getRecIdx or addVSEmptyRecord.
            rs.setRecord(rid, recA, 0, recA.length);
            
        } catch (IOException ioe) {
        	System.err.println("error en VSNodesRMS.writeVSRecord: " + ioe);
        } catch (RecordStoreException rse) {
            System.err.println("error en VSNodesRMS.writeVSRecord: " + rse);
		}

    }

    private int addVSEmptyRecord() {

        ByteArrayOutputStream baos = null;
        DataOutputStream dos;
        byte[] recA = null;
        String writestr = "empty\n\n80\noperator\noperator";

        int rid = 0;
		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);
        
        try {
    		dos.writeUTF(writestr);
            recA = baos.toByteArray();
            rid = rs.addRecord(recA, 0, recA.length);
        } catch (IOException ioe) {
        	System.err.println("error en VSNodesRMS.addVSRecord: " + ioe);
        } catch (RecordStoreException rse) {
            System.err.println("error en VSNodesRMS.addVSRecord: " + rse);
		}

        // Returns the new record id, or 0 when encoding or adding failed. RMS record ids start at
        // 1, so initDB can use 0 to stop padding.
        return rid;
    }

    public void closeDB() {
        try {
            rs.closeRecordStore();
        } catch (Exception e) {
        	System.err.println("error en VSNodesRMS.closeRecordStore: " + e);
        }
    }

    /**
     * The store is closed first because RMS will not delete an open store. initDB then recreates
     * it with default records and reloads them into the PhoneVSNodes object.
     */
    public void resetDB() {
        try {
            closeDB();
            RecordStore.deleteRecordStore(DB);
            initDB();
        } catch (Exception e) {
        	System.out.println("Excepci\u00f3n borrando DB: " + e);
        }
    }
}
