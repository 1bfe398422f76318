/*
 * Reads game data from bundled resources: a shared RGB palette, lists of sprite images, and tables
 * of shorts, 3-byte ints, bytes and UTF strings. Each image record holds palette indices plus
 * stored PNG chunk bytes. loadImages maps those indices through the palette, builds a PLTE chunk
 * with its CRC-32, wraps everything in a fixed PNG header and end chunk, and passes the bytes to
 * Image.createImage. loadPalette must run before loadImages or setPaletteEntry, and clearPalette
 * drops the palette. On an IOException, the array readers return whatever they had filled so far.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

final class SpriteLoader {
  /**
   * Lookup table for crc32, built on the first call and reused after that.
   */
  private long[] crcTable = null;
  private boolean crcReady;
  /**
   * Palette channels indexed by colour number; loadPalette gives the three arrays the same length.
   */
  private byte[] red = null;
  private byte[] green = null;
  private byte[] blue = null;


  SpriteLoader() {
    if( this.crcTable == null ) {
      this.crcReady = false;
    }

  }

  /**
   * Indices outside 0 to length-1 are ignored without error. Needs a loaded palette, since it
   * reads red.length.
   */
  final void setPaletteEntry( int index, byte r, byte g, byte b ) {
    int length = this.red.length;
    if( index >= 0 && index < length ) {
      this.red[ index ] = r;
      this.green[ index ] = g;
      this.blue[ index ] = b;
    }

  }

  /**
   * Format: a big-endian short colour count, then one red, green, blue byte triple per colour.
   * Returns false on a read error, and the channel arrays may then hold a partly filled palette.
   */
  final boolean loadPalette( String path ) {
    DataInputStream in =
      new DataInputStream(( getClass()).getResourceAsStream( path ));
    try {
      short count = in.readShort();
      this.red = new byte[ count ];
      this.green = new byte[ count ];
      this.blue = new byte[ count ];

      for( int i = 0; i < count; ++i ) {
        this.red[ i ] = in.readByte();
        this.green[ i ] = in.readByte();
        this.blue[ i ] = in.readByte();
      }

      in.close();
      return true;
    } catch( IOException e ) {
      return false;
    }
  }

  /**
   * Table-driven CRC-32 using the reflected polynomial that PNG uses, preset to all ones and
   * inverted at the end.
   */
  private long crc32( byte[] data ) {
    if( !this.crcReady ) {
      this.crcTable = new long[ 256 ];

      // Each entry is its index shifted right eight times, with the polynomial xored in whenever
      // the bit shifted out was 1.
      for( int n = 0; n < 256; ++n ) {
        long value = n;

        for( int k = 0; k < 8; ++k ) {
          if(( value & 1L ) == 1L ) {
            value = 0xedb88320L ^ value >> 1;
          } else {
            value >>= 1;
          }
        }

        this.crcTable[ n ] = value;
      }

      this.crcReady = true;
    }

    long crc = 4294967295L;

    for( int i = 0; i < data.length; ++i ) {
      // The mask keeps only the low eight bits, so neither the sign of data[i] nor the upper bits
      // of crc affect the index.
      crc = crc >> 8 ^ this.crcTable[
                            ( int ) (( crc ^ data[ i ]) &
                                     255L ) ];
    }

    // The complement also sets the bits above 32, but the caller uses only the low 32 bits.
    return ~crc;
  }

  /**
   * Format: a short image count, then for each image a short data length, a short colour count,
   * that many palette indices, 17 header bytes and the data bytes. Returns null if the count
   * cannot be read. A later read error leaves the remaining slots null.
   */
  final Image[] loadImages( String path ) {
    DataInputStream in = new DataInputStream((
      this.getClass()).getResourceAsStream( path ));
    // PNG signature followed by the IHDR chunk length and type
    byte[] signature = new byte[] {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13,
      73, 72, 68, 82};
    byte[] plteType = new byte[] {80, 76, 84, 69};
    // empty IEND chunk
    byte[] trailer = new byte[] {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    int signatureLength = signature.length;
    int trailerLength = trailer.length;
    // Bytes that the fixed header and end chunk add to every image.
    int fixedLength = signatureLength + trailerLength;
    Image[] images = null;

    try {
      short count;
      images = new Image[ count = in.readShort() ];
      byte[] ihdr = new byte[ 17 ];

      for( byte index = 0; index < count; ++index ) {
        short dataLength = in.readShort();
        short colorCount = in.readShort();
        // Size is header, data, the 17 header-chunk bytes, PLTE length and type, and three bytes
        // per colour. For 2 colours and 100 data bytes, that is 16+12+100+17+4+4+6 = 159.
        byte[] png =
          new byte[ fixedLength + dataLength + 17 + 4 + plteType.length + colorCount * 3 ];

        // palette entries follow the PLTE chunk length and type
        for( int i = 0; i < colorCount; ++i ) {
          // Stored indices are read as unsigned bytes, 0 to 255, and select entries of the loaded
          // palette, which must be long enough for them.
          int color = in.readByte() & 255;
          png[ 41 + i * 3 ] = this.red[ color ];
          png[ 42 + i * 3 ] = this.green[ color ];
          png[ 43 + i * 3 ] = this.blue[ color ];
        }

        short paletteLength = ( short ) ( colorCount * 3 );
        // The PLTE length goes big-endian into offsets 33 to 36 and its type into 37 to 40. Since
        // the 17 header bytes fill 16 to 32, the palette bytes start at 41.
        png[ 33 ] = 0;
        png[ 34 ] = 0;
        png[ 35 ] = ( byte ) ( paletteLength >> 8 & 255 );
        png[ 36 ] = ( byte ) ( paletteLength & 255 );
        System.arraycopy( plteType, 0, png, 37, plteType.length );
        // The 17 stored bytes are copied right after the signature, filling offsets 16 to 32.
        in.readFully( ihdr );
        System.arraycopy(
          ihdr,
          0,
          png,
          signature.length,
          ihdr.length );
        // the stored data begins with room for the PLTE checksum
        byte[] rest = new byte[ dataLength ];
        in.readFully( rest );
        // A PNG chunk CRC covers the chunk type and its data, so the input is the type bytes
        // followed by the palette bytes.
        byte[] crcInput = new byte[ paletteLength + 4 ];
        System.arraycopy( plteType, 0, crcInput, 0, plteType.length );
        System.arraycopy(
          png,
          41,
          crcInput,
          4,
          paletteLength );
        long crc = this.crc32( crcInput );
        // The CRC is written big-endian over the four reserved leading bytes of rest; the byte
        // casts drop all bits above the low 32.
        rest[ 0 ] = ( byte ) (( int ) (( crc & -16777216L ) >> 24));
        rest[ 1 ] = ( byte ) (( int ) (( crc & 16711680L ) >> 16));
        rest[ 2 ] = ( byte ) (( int ) (( crc & 65280L ) >> 8));
        rest[ 3 ] = ( byte ) (( int ) ( crc & 255L ));
        // rest lands at length minus 12 minus dataLength, which equals 41 plus three bytes per
        // colour, so it starts exactly where the palette ends. In the 159-byte example it begins
        // at 47.
        System.arraycopy(
          rest,
          0,
          png,
          png.length - trailerLength - rest.length,
          rest.length );
        System.arraycopy( signature, 0, png, 0, signature.length );
        System.arraycopy( trailer, 0, png, png.length - trailerLength, trailer.length );

        try {
          // A decode failure is logged with its index and leaves that slot null, while later
          // images still load.
          images[ index ] = Image.createImage( png, 0, png.length );
        } catch( Exception e ) {
          System.out.println( new StringBuffer()
                              .append( "error at " )
                              .append( index )
                              .toString());
          e.printStackTrace();
        }
      }

      in.close();
    } catch( IOException e ) {
      ;
    }

    System.gc();
    return images;
  }

  /**
   * Format: an unsigned byte row count, then for each row an unsigned byte length followed by that
   * many big-endian shorts. A read error returns the array with the unread rows null, or null if
   * the count itself failed.
   */
  final short[][] loadShortArrays( String path ) {
    DataInputStream in = new DataInputStream(( getClass()).
      getResourceAsStream( path ));
    short[][] arrays = null;

    try {
      int count;
      arrays = new short[ count = in.readByte() & 255 ][];

      for( int i = 0; i < count; ++i ) {
        int length;
        short[] row = new short[ length = in.readByte() & 255 ];

        for( int j = 0; j < length; ++j ) {
          row[ j ] = in.readShort();
        }

        arrays[ i ] = row;
      }

      in.close();
    } catch( IOException e ) {
      ;
    }

    return arrays;
  }

  final int[] loadIntArray( String path ) {
    DataInputStream in = new DataInputStream(( getClass()).
      getResourceAsStream( path ));
    int[] values = null;

    try {
      int count;
      // The mask reads the count as unsigned, so a stored 0xFFFF gives 65535 rather than -1.
      values = new int[ count = in.readShort() & '\uffff' ];

      for( int i = 0; i < count; ++i ) {
        // Each value is three big-endian bytes. Only the first byte is sign-extended, so results
        // span -8388608 to 8388607; the bytes FF 00 01 give -65535.
        values[ i ] = in.readByte() << 16 |
                       ( in.readByte() & 255 ) << 8 | in.readByte() & 255;
      }

      in.close();
    } catch( IOException e ) {
      ;
    }

    return values;
  }

  /**
   * Same layout and failure behaviour as loadShortArrays, but each element is a single signed
   * byte.
   */
  final byte[][] loadByteArrays( String path ) {
    DataInputStream in = new DataInputStream(( getClass()).
      getResourceAsStream( path ));
    byte[][] arrays = null;

    try {
      int count;
      arrays = new byte[ count = in.readByte() & 255 ][];

      for( int i = 0; i < count; ++i ) {
        int length;
        byte[] row = new byte[ length = in.readByte() & 255 ];

        for( int j = 0; j < length; ++j ) {
          row[ j ] = in.readByte();
        }

        arrays[ i ] = row;
      }

      in.close();
    } catch( IOException e ) {
      ;
    }

    return arrays;
  }

  /**
   * Format: a signed short count, then that many strings in DataInputStream's modified UTF-8 form,
   * each with its own two-byte length prefix. A read error leaves the rest of the array null.
   */
  final String[] loadStrings( String path ) {
    DataInputStream in = new DataInputStream(( getClass()).
      getResourceAsStream( path ));
    String[] strings = null;

    try {
      short count = in.readShort();
      strings = new String[ count ];

      for( int i = 0; i < count; ++i ) {
        strings[ i ] = in.readUTF();
      }

      in.close();
    } catch( IOException e ) {
      ;
    }

    return strings;
  }

  /**
   * After this, setPaletteEntry and loadImages need loadPalette to be called again.
   */
  final void clearPalette() {
    this.green = null;
    this.red = null;
    this.blue = null;
  }
}
