/**
 * Holds one rolled item bonus: a kind, an index into a name table, a status id, an amount, a level
 * and an equipped flag. roll builds random instances from GameScreen.random and the value, chance
 * and range it is given. append and removeAt return resized copies of effect arrays.
 */
final class StatusEffect {
  /**
   * In roll, kinds 0 and 1 pick a name from the weapon or accessory table; kinds 2 and 3 get no
   * name, amount or level.
   */
  byte    kind;
  byte    nameIndex;
  byte    statusId;
  int     amount;
  int     level;
  /**
   * Starts false; neither constructor changes it.
   */
  boolean equipped = false;


  StatusEffect() { }

  StatusEffect( byte kind, byte nameIndex, byte statusId, int amount,
                int level ) {
    this.kind = kind;
    this.nameIndex = nameIndex;
    this.statusId = statusId;
    this.amount = amount;
    this.level = level;
  }

  /**
   * Returns a new array one element longer with effect at the end. A null input counts as an empty
   * array, and the input array is not modified.
   */
  static final StatusEffect[] append( StatusEffect[] effects,
                                        StatusEffect effect ) {
    if( effects == null ) {
      return new StatusEffect[] { effect };
    } else {
      int length = effects.length;
      StatusEffect[] result = new StatusEffect[ length + 1 ];
      System.arraycopy( effects, 0, result, 0, length );
      result[ length ] = effect;
      return result;
    }
  }

  /**
   * index must be from 0 to length-1. The input slot is cleared to null and the returned array is
   * one shorter: for length 4 and index 1, elements 0, 2 and 3 end up at 0, 1 and 2.
   */
  static final StatusEffect[] removeAt( StatusEffect[] effects, int index ) {
    int length = effects.length;
    effects[ index ] = null;
    StatusEffect[] result = new StatusEffect[ length - 1 ];
    if( index > 0 ) {
      System.arraycopy( effects, 0, result, 0, index );
    }

    System.arraycopy( effects, index + 1, result, index, length - 1 - index );
    return result;
  }

  static final StatusEffect roll( int value, int chance, int range ) {
    int kind = 0;
    byte nameIndex = 0;
    byte statusId = 0;
    int amount = 0;
    int level = 0;
    int roll;
    // a roll below the chance gives an item with a status, otherwise kind 2 or 3
    if(( roll = ( GameScreen.random.nextInt() >>> 1 ) % 100) >= chance ) {
      if( roll % 2 == 0 ) {
        kind = 2;
      } else {
        kind = 3;
      }
    } else {
      if( roll % 2 == 0 ) {
        kind = 0;
        nameIndex = ( byte ) (( GameScreen.random.nextInt() >>> 1 ) % ( GameScreen.weaponNames).length);
      } else {
        kind = 1;
        nameIndex = ( byte ) (( GameScreen.random.nextInt() >>> 1 ) % (
                           GameScreen.accessoryNames ).length);
      }

      // Amount runs from 1 to range plus half of range, so range 10 gives 1 to 15. remaining is
      // the value left after 100 per amount point; it can be negative, which pulls the levels
      // below their base values.
      amount = 1 + ( GameScreen.random.nextInt() >>> 1 ) % (
                    range + ( range >> 1 ));
      int remaining = value - amount * 100;
      // Status ids run 0 to 10, and the switch turns remaining into a level for each id. The
      // examples below use value 2000 and amount 5, so remaining is 1500.
      statusId = ( byte ) (( GameScreen.random.nextInt() >>> 1 ) % 11);
      System.out.println( new StringBuffer()
                          .append( "Status ID: " )
                          .append( statusId )
                          .toString());
      switch( statusId ) {
      case 0:
      case 1:
        if( kind == 0 ) {
          // A remaining of 1500 gives level 4 for both weapons and accessories; the caps are 15
          // and 10.
          level = 1 + remaining / 500;
          if( level > 15 ) {
            level = 15;
          }
        }

        if( kind == 1 ) {
          level = 1 + remaining / 500;
          if( level > 10 ) {
            level = 10;
          }
        }
        break;
      case 2:
      case 3:
      case 4:
        // A remaining of 1500 gives level 7.
        level = 1 + remaining / 250;
        if( level > 15 ) {
          level = 15;
        }
        break;
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
        if( kind == 0 ) {
          int min = 0;
          int max = 0;
          if( statusId == 5 ) {
            min = 30;
            max = 70;
          } else if( statusId == 6 ) {
            min = 30;
            max = 70;
          } else if( statusId == 7 ) {
            min = 30;
            max = 70;
          } else if( statusId == 8 ) {
            min = 10;
            max = 50;
          } else if( statusId == 9 ) {
            min = 30;
            max = 80;
          }

          // The step (max - min) / 15 is integer division: 2 for ranges of 40 and 3 for 50. So id
          // 5 with remaining 1500 gives 30 + 3000/1000 = 33.
          level = min + remaining * (( max - min ) / 15) / 1000;
          if( level > max ) {
            level = max;
          }
        } else if( kind == 1 ) {
          // A remaining of 1500 gives 65, capped at 100.
          level = 50 + remaining / 100;
          if( level > 100 ) {
            level = 100;
          }
        }
        break;
      case 10:
        // Id 10 turns remaining into extra amount instead of a level, with 1500 adding 7, and ends
        // with status id -1.
        amount += remaining / 200;
        level = 0;
        statusId = -1;
      }
    }

    return new StatusEffect( ( byte ) kind, nameIndex, statusId, amount, level );
  }
}
