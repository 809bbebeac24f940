/*
 * Keeps settings as Integer, String or byte[] values by key in a Hashtable, stored as one
 * serialized record in a record store, and vibrates the device on request. load fills the table
 * from record 1, the setters change only memory, and save or store writes the whole table back.
 * pulse reads an int setting to decide whether to vibrate.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

// keeps the settings in a record store and vibrates unless that is switched off
public final class Haptics {

	// name of the record store
	public static final String storeName = "barraki";

	// all the settings by key: Integer, String or byte[]
	public static Hashtable settings = new Hashtable();
	
	
	// reads the stored settings, false when there are none yet
	public static final boolean load() {
		
		// Any exception, including a store that does not exist yet, returns false; entries parsed
		// before the failure stay in the table.
		try {
			
			RecordStore rs = RecordStore.openRecordStore( storeName, false );
			
			byte[] data = rs.getRecord( 1 );
			
			rs.closeRecordStore();
			
			DataInputStream dis = new DataInputStream( new ByteArrayInputStream( data ) );
			
			int count = dis.readInt();
			
			for( int i = 0; i < count; i++ ) {
				
				String key = dis.readUTF();
				// The kind byte written by save: 0 is an int, 1 a UTF string, and any other value
				// a length-prefixed byte array.
				int kind = dis.readByte();
				
				if( kind == 0 ) {
					settings.put( key, new Integer( dis.readInt() ) );
				} else if( kind == 1 ) {
					settings.put( key, dis.readUTF() );
				} else {
					byte[] bytes = new byte[ dis.readInt() ];
					dis.readFully( bytes );
					settings.put( key, bytes );
				}
			}
			
			return true;
			
		} catch( Exception e ) {
			
			// first run
			return false;
		}
	}
	
	
	// writes all the settings
	public static final void save() {
		
		try {
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( bos );
			
			// The count comes first so that load knows how many key, kind and value groups follow.
			dos.writeInt( settings.size() );
			
			for( Enumeration e = settings.keys(); e.hasMoreElements(); ) {
				
				String key = ( String ) e.nextElement();
				Object value = settings.get( key );
				
				dos.writeUTF( key );
				
				if( value instanceof Integer ) {
					dos.writeByte( 0 );
					dos.writeInt( ( ( Integer ) value ).intValue() );
				} else if( value instanceof String ) {
					dos.writeByte( 1 );
					dos.writeUTF( ( String ) value );
				} else {
					dos.writeByte( 2 );
					dos.writeInt( ( ( byte[] ) value ).length );
					dos.write( ( byte[] ) value );
				}
			}
			
			byte[] data = bos.toByteArray();
			
			RecordStore rs = RecordStore.openRecordStore( storeName, true );
			
			// On an empty store, addRecord creates the first record, which gets id 1; later saves
			// overwrite record 1, the one load reads.
			if( rs.getNumRecords() == 0 ) {
				rs.addRecord( data, 0, data.length );
			} else {
				rs.setRecord( 1, data, 0, data.length );
			}
			
			rs.closeRecordStore();
			
		} catch( Exception e ) {
			
			e.printStackTrace();
		}
	}
	
	
	// writes the settings after the one with this key changed
	public static final void store( String key ) {
		
		save();
	}
	
	
	public static final void setInt( String key, int value ) {
		
		settings.put( key, new Integer( value ) );
	}
	
	
	public static final int getInt( String key ) {
		
		Object value = settings.get( key );
		
		// A missing key or a non-Integer value reads as 0.
		if( value instanceof Integer ) return ( ( Integer ) value ).intValue();
		
		return 0;
	}
	
	
	public static final void setString( String key, String value ) {
		
		settings.put( key, value );
	}
	
	
	public static final String getString( String key ) {
		
		return ( String ) settings.get( key );
	}
	
	
	public static final void setBytes( String key, byte[] value ) {
		
		settings.put( key, value );
	}
	
	
	// vibrates unless the setting with this key is off
	public static final void pulse( String key ) {
		
		// Only a stored -1 turns vibration off, so a missing key (0) still vibrates, for 200 ms.
		if( getInt( key ) == -1 ) return;
		
		Display.getDisplay( GameDataLoader.midlet ).vibrate( 200 );
	}

}
