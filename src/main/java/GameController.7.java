import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

public class GameController extends FullCanvas implements Runnable 
{
	
	public static int bestIndex;
	public static byte	selectedIndex	= -1;
	public static Element	currentElement;
	public static int	prevXPos	= -1;
	public static int	rangeLimits[]	= {9, 25};
	public static boolean	active;

	private static int	handTable[][];
	/**
	 * Indexes 0-25 hold signed counts. Index 26 holds the direction read as upd, which the move
	 * code treats as +1 or -1.
	 */
	private static byte	points[]	= new byte[27];
	private static byte	deckTable[]	= new byte[27];											
	private static byte	moveBuffer[]	= new byte[9];
	private static short	rowCount;
	private static short	checkpoint;
	private static short	outputCount;
	private static short	hiddenBiases[];
	private static short	biases[];
	private static short	shortCache[]	= null;
	private static short	outputWeights[];
	private static int	firstHeaderValue;
	private static int	secondHeaderValue;
	private static int	dataLength;
	private static byte	byteBuf[];
	private static int	bytePos;
	private static int	bitCount;
	private static long	bitBuffer;
	private static long	squashTable[]	= new long[100];
	private static long	squashLimit	= 0L;
	private static byte	byteGrid5[][]	= new byte[24][5];
	private static byte	byteGrid4[][]	= new byte[21][4];
	private static byte	byteGrid3[][]	= new byte[39][3];
	private static byte	firstByteRow[]	= new byte[39];
	private static byte	secondByteRow[]	= new byte[39];
	private static byte	thirdByteRow[]	= new byte[39];

	/**
	 * Depth-first search over the dice from index cp, applying each candidate to points. pl counts
	 * own pieces outside points 1-6 (19-24 when upd is -1).
	 */
	private static void searchMoves (byte table[], byte[] buf, byte cp, byte pl) {
		byte upd = points[26];  
		if (buf.length == cp) {
			recordMove(table, buf, deckTable);
		} else {
			byte dice = buf[cp];
			// points is shared static state, so it is saved here and copied back after the
			// children are explored.
			byte[] save = new byte[points.length];
			System.arraycopy(points,0,save,0,points.length);

			// high byte is the source point, low byte the target point
			short found = findMove(table, 0, -1);
			byte from = (byte)(found >> 8);
			byte pos = (byte)(found & 0xff);

			points[from] -= upd;
			if (pos != 0) {
				// A target holding a single opposing piece (product -1) becomes one own piece;
				// otherwise it moves one step toward upd. A target of 0 is not counted.
				points[pos] = (points[pos]*upd==-1)? upd: (byte)(points[pos] + upd);
			}

			// Crossing into the home points lowers pl, and candidateMoves gets true as its last
			// argument once pl is 0.
			if (from>6 && pos<=6  &&  upd == 1) {
				pl--;
			}
			else if (from<19  &&  pos>=19  &&  upd == -1) {
				pl--;
			}

			byte ms[] = candidateMoves(dice, (buf[0] == buf[1])?from:(byte)-1, pl==0);

			int c2 = 1;
			for (int check = 0;  check < ms[0];  check++) {
				byte[] nt = new byte[9];
				// Each branch gets its own copy of the 9-byte move table, so siblings do not share
				// moves.
				System.arraycopy(table,0,nt,0,nt.length);
				setMove(nt, ms[c2+0], ms[c2+1]);
				searchMoves(nt, buf, (byte)(cp+1), pl);
				refreshScreen();
				c2 += 2;
			}
			recordMove(table, buf, deckTable);
			System.arraycopy(save,0,points,0,points.length);
		}
	}
	
	/**
	 * Adds plays that start with buf[1], while playRoll starts with buf[0]. Equal dice are left to
	 * playRoll.
	 */
	private static void addMoves (byte[] buf, byte pl) {
		byte upd = points[26];  
		if( buf[0]==buf[1])
		{
			return ;
		}
		byte pos1, pos2, pos3, from, pos;
  
		// A target is open when it holds at most one opposing piece.
		if(upd==1 && points[25]>0)  
		{
			pos1 = (byte)(25-buf[1]);
			if(points[pos1]>=-1)  
			{
				clearMoves(moveBuffer);
				setMove(moveBuffer, (byte)25, pos1);
				recordMove(moveBuffer, buf, points);
			}
			pos2 = (byte)(pos1 - buf[0]);
			if((points[pos1]==0 || points[pos1]==-1) && (points[pos2]>=-1))  
			{
				clearMoves(moveBuffer);
				setMove(moveBuffer, (byte)25, pos1);
				setMove(moveBuffer, pos1, pos2);
				recordMove(moveBuffer, buf, points);
			}
		}
		if(upd==-1 && points[0]<0)  
		{
			pos1 = buf[1];
			if(points[pos1]<=1)  
			{
				clearMoves(moveBuffer);
				setMove(moveBuffer, (byte)0, pos1);
				recordMove(moveBuffer, buf, points);
			}
			pos2 = (byte)(buf[1]+buf[0]);
			if((points[pos1]==0 || points[pos1]==1) && (points[pos2]<=1))  
			{
				clearMoves(moveBuffer);
				setMove(moveBuffer, (byte)0, pos1);
				setMove(moveBuffer, pos1, pos2);
				recordMove(moveBuffer, buf, points);
			}
		}
		byte pl1 = (byte)(buf[0]+buf[1]);
		for (from = 0;  from < 25;  from++) {
			if (points[from]*upd <= 0)  continue;
			pos = (byte)(from-upd*buf[1]);
			// Target 0 needs pl == 0 and, for an overshoot, no own pieces on higher home points.
			if ((pos <= 0 || pos >= 25) && pl == 0) {
				int flag = 1;
				if (pos < 0) {
					for (byte i = 6;  i > from;  i--) {
						if (points[i] > 0)  flag = 0;
					}
				}
				else if (pos > 25) {
					for (byte i = 19;  i < from;  i++) {
						if (points[i] < 0)  flag = 0;
					}
				}
				if (flag != 0) {
					clearMoves(moveBuffer);
					setMove(moveBuffer, from, (byte)0);
					recordMove(moveBuffer, buf, points);
				}
			}
			if (pos <= 0 || pos >= 25)  continue;
			if (points[pos]*upd >= -1) {
				clearMoves(moveBuffer);
				setMove(moveBuffer, from, pos);
				recordMove(moveBuffer, buf, points);
			}
			// Both dice on one piece; the far point is clamped to 0 or 25, and either then becomes
			// target 0.
			pos2 = (byte)(from-upd*pl1);
			if (pos2 > 25) {  pos2 = 25;  }
			else if (pos2 < 0) {  pos2 = 0;  }
			if ((pos2 <= 0 || pos2 >= 25) && pl != 0)  continue;
			if (pos2 > 0 && pos2 < 25 && points[pos2]*upd < -1)  continue;
			if (points[pos]*upd < -1)  continue;
			int flag = 1;
			if (pos2 == 0 || pos2 == 25) {
				pos3 = (byte)(from-upd*pl1);
				if (pos3 > 25) {
					for (byte i = 19;  i < pos;  i++) {
						// The moving piece may still stand on its own source point.
						if (points[i] < ((i==from)?-1:0))  flag = 0;
					}
				}
				if (pos3 < 0) {
					for (byte i = (byte)(pos+1);  i <= 6;  i++) {
						if (points[i] > ((i==from)?1:0))  flag = 0;
					}
				}
			}
			if (flag != 0) {
				clearMoves(moveBuffer);
				setMove(moveBuffer, from, pos);
				setMove(moveBuffer, pos, (pos2==25)?(byte)0:pos2);
				recordMove(moveBuffer, buf, points);
			}
		}
		// With exactly one piece outside home, this moves it in with buf[1] and then takes a home
		// piece to 0 with buf[0]. Only the first such piece is tried before returning.
		if (pl == 1) {
			for (from = 7;  from < 19;  from++) {
				if (points[from] != upd)  continue;
				pos = (byte)(from-upd*buf[1]);
				if (upd==1 && pos<=6  &&  points[pos]>=-1) {
					pos1 = (byte)(points[buf[0]]<=0 && pos!=buf[0]? -1: buf[0]);
					for (byte i = 6;  i >= 1  &&  pos1 == -1;  i--) {
						if (points[i] > 0  &&  buf[0] < i) {  return;  }
						if (points[i] > 0  ||  pos==i)  pos1 = i;
					}
					if (pos1 != -1) {
						clearMoves(moveBuffer);
						setMove(moveBuffer, from, pos);
						setMove(moveBuffer, pos1, (byte)0);
						recordMove(moveBuffer, buf, points);
					}
				}
				else if (upd==-1 && pos>=19  &&  points[pos]<=1) {
					pos1 = (byte)((points[25-buf[0]]>=0 && 25-pos!=buf[0])
								   ? -1: (25-buf[0]));
					for (byte i = 19;  i <= 24  &&  pos1 == -1;  i++) {
						if (points[i] < 0  &&  25-buf[0] > i) {  return;  }
						if (points[i] < 0  ||  25-pos==i)  pos1 = i;
					}
					if (pos1 != -1) {
						clearMoves(moveBuffer);
						setMove(moveBuffer, from, pos);
						setMove(moveBuffer, pos1, (byte)0);
						recordMove(moveBuffer, buf, points);
					}
				}
				else continue;
				return;
			}
		}
	}
	
	private static void playRoll(byte[] v) {
		byte upd = points[26];  
		byte pl = 0;
		// Equal dice are played four times.
		if (v[0] == v[1])  v = new byte[] {v[0], v[0], v[0], v[0]};
		for (byte i = 0;  i <= 25;  i++) {
			// pl includes point 25, or point 0 when upd is -1.
			if (i > 6  &&  upd == 1  &&  points[i] > 0)  pl += points[i];
			else if (i < 19  &&  upd == -1  &&  points[i] < 0)  pl -= points[i];
		}
	
		byte[] ms = candidateMoves(v[0], (byte)-1, pl==0);

		int c2 = 1;
		for (int check = 0;  check < ms[0];  check++) {
			byte[] nt = new byte[9];
			setMove(nt, ms[c2+0], ms[c2+1]);
			searchMoves(nt, v, (byte)1, pl);
			refreshScreen();
			c2 += 2;
		}
		addMoves(v, pl);
	}
	
	private static int	lastCount	= 0;	
	private static int	escapeBits;													
	private static int	extraBits;														
	private static int	lastValue;	
	

	private static void setCodeParams (int c, int d) {
		escapeBits = c;
		extraBits = d;
		// Each table starts its delta chain from zero.
		lastValue = 0;
	}

	// reads the next n bits of the packed resource data
	private static long readBits (int n)
	{
		long r;
		// bitCount counts bits already taken from the top of bitBuffer, and 64 means empty. Whole
		// bytes are refilled only when n would run past the window; after a refill at most 7 bits
		// are used, so n up to 57 fits.
		if( bitCount + n > 64 )
		{
			while( bitCount >= 8 )
			{
				bitBuffer <<= 8;
				bitBuffer |= (byteBuf[bytePos++] & 255);
				bitCount -= 8;
			}
		}
		r = ( bitBuffer << bitCount ) >>> ( 64 - n );
		bitCount += n;
		return r;
	}

	// delta-coded value: a 5-bit delta, or an escape followed by an absolute value
	private static int readValue()
	{
		// Five bits minus 15 give -15..16. The value 16 is an escape: the next escapeBits bits
		// minus 2^(escapeBits-1) give an absolute value. Any other value is a delta, so bits 10010
		// (18) after a value of 7 give 10.
		int r = (int) ( readBits( 5 ) - 15 );
		if( r == 16 )
		{
			r = (int) ( readBits( escapeBits ) - ( 1 << ( escapeBits - 1 ) ) );
		}
		else
		{
			r += lastValue;
		}
		// lastValue keeps the value before the extra low bits are appended, so deltas chain on the
		// coarse part only. With extraBits 2, a value of 10 and low bits 11 return 43.
		lastValue = r;
		if( extraBits != 0 )
		{
			r <<= extraBits;
			r |= (int) readBits( extraBits );
		}
		return r;
	}

	public static void loadTables()
	{
		try
		{
			InputStream is = "a".getClass().getResourceAsStream( "/e" );

			// Two-byte big-endian length: bytes 0x01 0x2C give 300.
			dataLength = is.read() << 8;
			dataLength += is.read();

			// The 16 spare bytes let readBits refill its 8-byte window past the end of the data
			// without indexing outside the array.
			byteBuf = new byte[ dataLength + 16 ];

			int l = 0;
			while( l < dataLength )
			{
				l += is.read( byteBuf, l, dataLength - l );
			}	
			
			is.close();
			is = null;

		}
		catch(Exception e )
		{}
		shortCache = new short[32000];
		bestIndex = 20;
		refreshScreen();
		int l;
		long r = 0;
		bitBuffer = 0;
		bitCount = 64;
		bytePos = 0;
		for( l = 0; l < 100; ++l )
		{
			squashTable[ l ] = readBits( 33 );
		}
		squashLimit = squashTable[99] * 10;
		// Values carry 22 fraction bits, with 1 << 22 standing for 1.0. defaultProb is 1/(1 +
		// squashLimit) on that scale and is used when a sum is past the table.
		defaultProb = ( 1L << 44 ) / ( squashLimit + ( 1 << 22 ) );
		l = (int) readBits( 6 );
		r = readBits( l );
		// Sign-extends the l-bit base, so with l = 5 a value of 30 becomes -2. Every entry below
		// is this base plus an unsigned l-bit offset.
		if( ( r & ( 1 << ( l - 1 ) ) ) != 0 )
		{
			r -= ( 1 << l );
		}
		for( int c = 0; c < 24; ++c )
		{
			for( int d = 0; d < 5; ++d )
			{
				byteGrid5[c][d] = (byte) ( r + readBits( l ) );
			}
		}
		l = (int) readBits( 6 );
		r = readBits( l );
		if( ( r & ( 1 << ( l - 1 ) ) ) != 0 )
		{
			r -= ( 1 << l );
		}
		for( int c = 0; c < 21; ++c )
		{
			for( int d = 0; d < 4; ++d )
			{
				byteGrid4[c][d] = (byte) ( r + readBits( l ) );
			}
		}
		l = (int) readBits( 6 );
		r = readBits( l );
		if( ( r & ( 1 << ( l - 1 ) ) ) != 0 )
		{
			r -= ( 1 << l );
		}
		for( int c = 0; c < 39; ++c )
		{
			for( int d = 0; d < 3; ++d )
			{
				byteGrid3[c][d] = (byte) ( r + readBits( l ) );
			}
		}
		l = (int) readBits( 6 );
		r = readBits( l );
		if( ( r & ( 1 << ( l - 1 ) ) ) != 0 )
		{
			r -= ( 1 << l );
		}
		for( int c = 0; c < 39; ++c )
		{
			firstByteRow[c] = (byte) ( r + readBits( l ) );
		}
		l = (int) readBits( 6 );
		r = readBits( l );
		if( ( r & ( 1 << ( l - 1 ) ) ) != 0 )
		{
			r -= ( 1 << l );
		}
		for( int c = 0; c < 39; ++c )
		{
			secondByteRow[c] = (byte) ( r + readBits( l ) );
		}
		l = (int) readBits( 6 );
		r = readBits( l );
		if( ( r & ( 1 << ( l - 1 ) ) ) != 0 )
		{
			r -= ( 1 << l );
		}
		for( int c = 0; c < 39; ++c )
		{
			thirdByteRow[c] = (byte) ( r + readBits( l ) );
		}
		int e = (int) readBits( 5 );
		int v = (int) readBits( 5 );
		handTable = new int[e][v];
		for( int c = 0; c < e; ++c )
		{
			for( int d = 0; d < v; ++d )
			{
				handTable[c][d] = (int) ( readBits( 10 ) & 0x3FF );
			}
		}
		rowCount = (short) readBits( 16 );
		checkpoint = (short) readBits( 16 );
		outputCount = (short) readBits( 16 );
		firstHeaderValue = (int) readBits( 24 );
		secondHeaderValue = (int) readBits( 24 );
		setCodeParams( (int) readBits( 4 ), (int) readBits( 4 ) );
		long loopCount = rowCount * checkpoint + checkpoint * outputCount + outputCount + checkpoint;
		hiddenBiases = new short[checkpoint];
		for( int c = 0; c < checkpoint; ++c )
		{
			hiddenBiases[c] = (short) readValue();
		}
		biases = new short[outputCount];
		for( int c = 0; c < outputCount; ++c )
		{
			biases[c] = (short) readValue();
		}
		int c = (int) readBits( 4 );
		int d = (int) readBits( 4 );
		setCodeParams( c, d );
		bestIndex = 30;
		refreshScreen();
		// Kept so buildProbabilities can shift these weights by 22 - lastCount onto the 22-bit
		// scale.
		lastCount = d;
		// Weights are stored last row first and last column first. The read order must match the
		// data or the delta chain decodes wrongly.
		for( c = rowCount - 1; c >= 0; --c )
		{
			int inc = c * checkpoint;
			for( d = checkpoint - 1; d >= 0; --d )
			{
				shortCache[ inc + d ] = (short) readValue();
			}
		}
		bestIndex = 40;
		refreshScreen();

		setCodeParams( (int) readBits( 4 ), (int) readBits( 4 ) );
		outputWeights = new short[checkpoint * outputCount];
		for( c = checkpoint - 1; c >= 0; --c )
		{
			for( d = outputCount - 1; d >= 0; --d )
			{
				outputWeights[c * outputCount + d ] = (short) readValue();
			}
		}
		hiddenValues = new long[checkpoint];
		outputValues = new long[outputCount];
		c = 0;
		short e2 = 4096;
		// Bit a+b+1 reaches at most 11, so 4096 entries cover every mask. Each pair b <= a <= 5
		// adds to the count when bit a+b+1 is clear and bits a and b are not both set. It adds 1
		// when a == b and 2 otherwise.
		while( c < e2 )
		{
			d = 0;
			byte a = 0;
			while( a <= 5 )
			{
				byte b = 0;
				while( b <= a )
				{
					if( ( c & ( 1 << ( a + b + 1 ) ) ) == 0 )
					{
						if( ( c & ( 1 << a ) ) == 0
							|| ( c & ( 1 << b ) ) == 0 )
						{
							d += 1 + ( a != b ? 1 : 0 );
						}
					}
					++b;
				}
				++a;
			}
			bitCounts[ c ] = (byte) d;
			++c;
		}
		// Entries from 4096 on count only pairs whose a+c+1 lies above the lowest set bit of the
		// mask. Entry 4096 itself is zero.
		bitCounts[ e2 + 0 ] = 0;
		e2 = 1;
		while( e2 < 4096 )
		{
			d = 0;
			byte a = 0;
			int b;
			// position of the lowest set bit
			for( b = 0; ( e2 & ( 1 << b ) ) == 0; ++b );
			a = 0;
			while( a <= 5 )
			{
				c = 0;
				while( c <= a )
				{
					if( c + a + 1 > b && ( e2 & ( 1 << ( a + c + 1 ) ) ) == 0 )
					{
						if( ( e2 & ( 1 << a ) ) == 0
							|| ( e2 & ( 1 << c ) ) == 0 )
						{
							d += 1 + ( a != c ? 1 : 0 );
						}
					}
					++c;
				}
				++a;
			}
			bitCounts[ 4096 + e2 ] = (byte) d;
			e2 = (short) ( e2 + 1 );
		}
		byteBuf = null;
	}
	
	private static byte positiveCounts[] = new byte [25];
	private static byte negativeCounts[] = new byte [25];
	private static long featureValues[] = new long [250];
	private static long hiddenValues[];
	private static long outputValues[];
	private static byte bitCounts[] = new byte [ 256 * 32 ];
	private static long defaultProb = 0L;
	private static void buildProbabilities(byte buf[])
	{
		for ( int i = 1; i < 26; )
		{
			// positiveCounts[k] holds the positive count at point k+1. negativeCounts is mirrored,
			// so index k holds the negated count at point 24-k and index 24 holds point 0.
			positiveCounts[i - 1] = buf[i] > 0 ? buf[i] : 0;
			negativeCounts[i - 1] = (byte) ( buf[25 - i] < 0 ? -buf[25 - i] : 0 );
			++i;
		}
		negativeCounts[24] = (byte) -buf[0];
		for ( int i = 0; i < 2; ++i )
		{
			byte[] src = i == 0 ? positiveCounts : negativeCounts;
			int dsti = i * 25 * 4;
			for ( int j = 0; j < 24; ++j )
			{
				byte b = src[j];
				// Four inputs per point, where 4194304 is 1.0: exactly one, exactly two, three or
				// more, and (count-3)/2 above three. A count of 5 gives 1.0.
				featureValues[dsti++] = ( b == 1 ) ? 4194304 : 0;
				featureValues[dsti++] = ( b == 2 ) ? 4194304 : 0;
				featureValues[dsti++] = ( b >= 3 ) ? 4194304 : 0;
				featureValues[dsti++] = ( b > 3 ) ? (long) ( (int) ( b - 3 ) << 22 ) >> 1 : 0;
			}
			featureValues[dsti++] = ( src[ 24 ] >= 1 ) ? 4194304 : 0;
			featureValues[dsti++] = ( src[ 24 ] >= 2 ) ? 4194304 : 0;
			featureValues[dsti++] = ( src[ 24 ] >= 3 ) ? 4194304 : 0;
			featureValues[dsti++] = ( src[ 24 ] > 3 ) ? (long) ( (int) ( src[ 24 ] - 3 ) << 22 ) >> 1 : 0;
		}
		// Inputs 0-199 are the point encodings above; these calls write from 200 and 225.
		computeFeatures( negativeCounts, positiveCounts, 200 );
		computeFeatures( positiveCounts, negativeCounts, 225 );
		for ( int i = checkpoint - 1; i >= 0; --i )
		{
			hiddenValues[i] = hiddenBiases[i] << 16;
		}
		for ( int i = rowCount - 1; i >= 0; --i )
		{
			long l = featureValues[i];
			if ( l != 0 )
			{
				// An input of exactly 1.0 adds the weight without a multiply.
				if ( l == 4194304 )
				{
					int x = i * checkpoint + checkpoint - 1;
					for ( int j = checkpoint - 1; j >= 0; --j )
					{
						hiddenValues[j] += shortCache[x--] << ( 22 - lastCount );
					}
				}
				else
				{
					int x = i * checkpoint + checkpoint - 1;
					for ( int j = checkpoint - 1; j >= 0; --j )
					{
						hiddenValues[j] += ( ( shortCache[x--] << ( 22 - lastCount ) ) * l ) >> 22;
					}
				}
			}
		}
		// squash each hidden sum through the lookup table
		for (  int j = checkpoint - 1; j >= 0; --j )
		{
			long h = hiddenValues[j] < 0 ? -hiddenValues[j] : hiddenValues[j];
			int x;
			if ( ( h >> 22 ) < 100 )
			{
				x = (int) ( h >> 22 );
				// Interpolates between table steps: for a sum of 2.5 (x = 2), the factor is 10.5
				// on the 22-bit scale.
				h = ( squashTable[x] * ( ( 1 << 22 ) * ( 10 - x ) + h ) ) >> 22;
				// Maps h to h/(1+h) for a positive sum and to 1/(1+h) otherwise.
				hiddenValues[j] = ( hiddenValues[j] > 0 ? ( h << 22 ) : ( 1L << 44 ) ) / ( h + ( 1 << 22 ) );
			}
			else
			{
				hiddenValues[j] = defaultProb;
			}
		}
		for ( int i = outputCount - 1; i >= 0; --i )
		{
			long w = ( biases[i] << 16 );
			for ( int j = checkpoint - 1; j >= 0; --j )
			{
				w += ( hiddenValues[j] * ( (int) ( outputWeights[i + j * outputCount] << 16 ) ) ) >> 22;
			}
			// Output sums are scaled by ten before the same lookup.
			long h = 10 * ( w < 0 ? -w : w );
			int x;
			if ( ( h >> 22 ) < 100 )
			{
				x = (int) ( h >> 22);
				h = ( squashTable[x] * ( ( 1 << 22 ) * ( 10 - x ) + h ) ) >> 22;
				outputValues[i] = ( w > 0 ? ( h << 22 ) : ( 1L << 44 ) ) / ( h + ( 1 << 22 ) );
			}
			else
			{
				outputValues[i] = defaultProb;
			}
		}
	}

	/**
	 * True when no negative count lies below the highest positive point. This also holds when no
	 * point is positive.
	 */
	private static boolean isEndGameMode()  {
		int j = 25;  while (j > 0  &&  points[j] <= 0) { j--; }
		for (int i = 0; i < j; i++) {
			if (points[i] < 0)  return false;
		}
		return true;
	}
}
