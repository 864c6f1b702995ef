/**
 * Per-type stat and animation tables for enemy types 0 to 6: each flat int or byte array has seven
 * entries, and each two-dimensional array has seven rows, all indexed by the type that
 * Enemy.setLevel is given. The single tables after standFrames are not indexed by type. setLevel
 * hands the heavy attack, grab, throw, flying kick and throw item tables only to type 0, and
 * heldFrames and the three thrown tables only to types 1 to 3.
 */
public class EnemyStats{
  int [] maxHealth = 
  {
    150,
    70,
    100,
    200,
    180,
    200,
    1500
  };

  int [] cooldowns = 
  {
	5,
    4,
    10,
    12,
    12,
    14,
    20
  };

  int [] damages = 
  {
	7,
    4,
    8,
    15,
    12,
    14,
    18
  };

  int [] lengths;
  
  int [] killScores = 
  {
	  0,
    200,
    1000,
    5000,
    500,
    2000,
    10000    
  };
  
  byte [] tiers = 
  {
	  1,
	  1,
	  1,
	  1,
	  1,
	  1,   
	  2 
  };
  byte [] walkSteps = 
  {
    6,
    6,
    5,
    6,
    7,
    6,
    5
  };

  byte [] sightRanges = 
  {
    50,
    40,
    40,
    50,
    50,
    50,
    60
  };

  byte [] ranges = 
  {
    10,
    10,
    40,
    20,
    25,
    50,
    35
  };

  /**
   * setState multiplies each table's length by this count, and advance takes a new entry only once
   * every frameCount calls. Type 2's eight attack entries therefore run for 16 calls, while type
   * 0, with a count of 1, steps on every call.
   */
  byte [] frameCounts = 
  {
    1, 2, 2, 2, 2, 2, 2    
  };

  // Animation frames for each enemy
  byte [][] walkFrames = 
  {
    {0, 1},
    {1, 2},
    {1, 2},
    {1, 2},
    {0, 1},
    {0, 1},
    {0, 1},
  };

  byte [][] attackFrames = 
  {
    {3, 4, 4, 4, 3},
    { 0, 1 },
    { 1, 2,1, 2,1, 2,1, 2 },
    { 2,6,0, 2 },
    { 1, 2,2,1 },
    { 0, 1,0, 1,0, 1,0, 1 },
    { 1, 2,2,1 },
  };

  /**
   * Type 0's entries 1 to 3 share the value 11, which jumpKickState matches by value.
   */
  byte [][] jumpKickFrames = {
    {3, 11, 11, 11, 2, 3},
    { 0, 1 },
    { 1, 2,1, 3,3,3,3,3},
    { 2,3,3, 2 },
    { 1, 2,2,1 },
    { 0, 1,0, 1,0, 1,0, 1 },
    { 1, 2,2,1 },
  };

  byte [][] hurtFrames = {
    {7,7, 7, 7},
    { 3, 3, 3, 3 },
    { 4, 4, 4, 4 },
    { 5, 5, 5, 5 },
    { 3, 3 },
    { 0, 0 },
    { 3, 3 }
  };

  byte [][] knockdownFrames = {
    { 10, 10, 10, 10, 10 },
    { 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 },
    { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5},
    { 4, 4, 4, 4, 4, 4, 4, 4, 4, 4},
    { 1, 1 },
    { 0, 0 },
    { 1, 1 }
  };

  byte [] standFrames = {
    3, 2, 0, 2, 1, 0, 1
  };


   
  
  byte [] heavyAttackFrames = {
    3, 8, 8,
    8, 3
  };

  byte [] grabFrames = {
    6, 6, 6, 6, 6
  };

  byte [] throwFrames = {
    6, 5, 3
  };

  /**
   * flyingKickState compares frames by value against entries [2] and [4], 11 and 9. Any other entry
   * holding those values also triggers the offset.
   */
  byte [] flyingKickFrames = {
    0, 1,11,  11,9,
     9,9,2,3
  };

 
  byte [] throwItemFrames = {
    3,3, 3
    
  }; 
  byte [] heldFrames = {
    3,  3, 3, 3,3
  };

  /**
   * Thrown takes one entry per call, so each nine-entry table lasts nine calls. The first four
   * entries each move positionX by 10, 40 in all, and from index 5 on drawY stays at groundY.
   */
  byte [] thrownFramesType1 = {
    4, 4, 4,  4, 4, 
    4, 4, 4, 4
  };

  byte [] thrownFramesType2 = {
    5, 5, 5, 5, 5, 5, 5, 5, 5
  };
  byte [] thrownFramesType3 = {
    4, 4, 4, 4, 4, 4,  4, 4, 4
  };
}
