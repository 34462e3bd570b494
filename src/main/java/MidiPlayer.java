/*
 * Plays MIDI tracks cut out of the shared ResourceData byte array on a background polling loop.
 * The static request flags and requestedTrack are set outside run, which checks them in a fixed
 * order (load, then stop, then play) and then waits about 125 ms. loadTracks has to run before
 * playTrack, because playTrack rewinds and plays a stream from midiStreams. The loop ends once
 * running goes negative.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class MidiPlayer implements Runnable {
	
	static Player[] players = new Player[6];
	static ByteArrayInputStream[] midiStreams = new ByteArrayInputStream[6];
	private static byte[] midiBuffer;
	static int running = 0;
	static volatile boolean playRequested = false;
	static boolean stopRequested = false;
	static boolean loadRequested = false;
	static int requestedTrack = -1;
	static int currentTrack = -1;
	
	final void loadTracks() {
		int trackOffset = 0;
		int trackLength = 0;
		for( int track = 0; track < 6; ++track ) {
			// little-endian 32-bit offsets relative to the end of the track table
			trackOffset = ((ResourceData.resourceBytes[ 71004 + ( track << 2 ) + 2 + 0] & 0xff) << 0)
			            + ((ResourceData.resourceBytes[ 71004 + ( track << 2 ) + 2 + 1] & 0xff) << 8)
			            + ((ResourceData.resourceBytes[ 71004 + ( track << 2 ) + 2 + 2] & 0xff) << 16)
			            + ((ResourceData.resourceBytes[ 71004 + ( track << 2 ) + 2 + 3] & 0xff) << 24);
			// Table offsets count from the end of the table: 71006 plus four bytes per entry, with
			// the entry count read from byte 71004. For example, a count of 7 puts the data base
			// at 71034.
			trackOffset += 71006 + 4 * ( ResourceData.resourceBytes[ 71004 ] & 0xff );
			trackLength = ((ResourceData.resourceBytes[ 71004 + ( ( track + 1 ) << 2 ) + 2 + 0] & 0xff) << 0)
	            + ((ResourceData.resourceBytes[ 71004 + ( ( track + 1 ) << 2 ) + 2 + 1] & 0xff) << 8)
	            + ((ResourceData.resourceBytes[ 71004 + ( ( track + 1 ) << 2 ) + 2 + 2] & 0xff) << 16)
	            + ((ResourceData.resourceBytes[ 71004 + ( ( track + 1 ) << 2 ) + 2 + 3] & 0xff) << 24);
			trackLength += 71006 + 4 * ( ResourceData.resourceBytes[ 71004 ] & 0xff );
			// The length is the next entry's start minus this one's, so the table needs one more
			// entry than there are tracks; track 5 reads entry 6.
			trackLength -= trackOffset;
			midiBuffer = new byte[ trackLength ];
			System.arraycopy( ResourceData.resourceBytes, trackOffset, midiBuffer, 0, trackLength );
			try {
				midiStreams[ track ] = new ByteArrayInputStream( midiBuffer );
			} catch( Exception ex ) {}
			System.gc();
			midiBuffer = null;
		}
	}
	
	final void stopTrack() {
		if ( requestedTrack < 0 || requestedTrack >= 6 ) {
			return;
		}
		if ( currentTrack == -1 ) {
			return;
		}
		// Stops the player at requestedTrack, not currentTrack, and clears currentTrack only if
		// stop and deallocate both succeed.
		if ( players[ requestedTrack ] != null ) {
			try {
				players[ requestedTrack ].stop();
				players[ requestedTrack ].deallocate();
				currentTrack = -1;
				return;
			}
			catch ( Exception ex ) { }
		}
	}
	
	final void playTrack() {
		// Nothing plays while ResourceData.soundOff is 1.
		if ( ResourceData.soundOff == 1 ) {
			return;
		}
		if ( requestedTrack < 0 || requestedTrack >= 6 ) {
			return;
		}
		// 400 is Player.STARTED, so a request for a track that is already playing is ignored.
		if ( players[ requestedTrack ] != null && players[ requestedTrack ].getState() == 400 ) {
			return;
		}
		if ( currentTrack != -1 && players[ currentTrack ] != null ) {
			try {
				players[ currentTrack ].stop();
				players[ currentTrack ].deallocate();
				players[ currentTrack ].close();
				currentTrack = -1;
			} catch ( Exception ex ) {}
		}
		try {
			// Rewinds the stream to its start, because an earlier player may have read it through.
			midiStreams[ requestedTrack ].reset();
			if ( players[ requestedTrack ] != null ) {
				players[ requestedTrack ].close();
			}
			players[ requestedTrack ] = Manager.createPlayer( midiStreams[ requestedTrack ], "audio/midi" );
			currentTrack = requestedTrack;
			players[ requestedTrack ].realize();
			players[ requestedTrack ].prefetch();
			players[ requestedTrack ].start();
		} catch ( Exception ex ) { }
	}
	
	public final void run() {
		while ( running >= 0 ) {
			System.out.println( "SOUND!" );
			if ( loadRequested ) {
				this.loadTracks();
				loadRequested = false;
			}
			if ( stopRequested ) {
				this.stopTrack();
				stopRequested = false;
			}
			if ( playRequested ) {
				// The flag is cleared before playing, so a request made while playTrack runs is
				// kept for the next pass.
				playRequested = false;
				this.playTrack();
			}
			long start = System.currentTimeMillis();
			// 0x7d is 125 ms, spent yielding rather than sleeping.
			while ( System.currentTimeMillis() - start < 0x7d ) {
				Thread.yield();
			}
		}
	}
}
