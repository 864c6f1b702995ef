public class Enemy{
  

  // Enemy state
  public final  byte stopState = 0;
  /**
   * These must stay final with constant initializers, because setState and advance use them as
   * case labels. applyAction also tests the raw values 7 and 9, which are spinState and waitState.
   */
  public final  byte leftState = 1;
  public final  byte rightState = 2;
  public final  byte backState = 3;
  public final  byte forwardState = 4;
  public final  byte jumpState = 5;
  public final  byte diveState = 6;
  public final  byte spinState = 7;
  public final byte hoverState = 8;
  public final byte waitState = 9;
  public final byte swayState = 10;
  public final byte bounceState = 11;
  public final byte dashState = 12;
  public final byte retreatState  = 13;
  public final byte circleState  = 14;
  public final byte zigState  = 15;
  public final byte freezeState  = 16;
  public byte moveAction;
  public byte attackAction;
  
  public final int  startOffset= 0;
  public final int stepOffset = 1;
  public int  deathCountdown;
  byte timeline [];
  byte intervals [];
  byte moves [];
  byte mutations [];
  byte delays [];
  byte defaultValue;
  byte stepsTable [];
  byte patternTable [];
  byte shapeTable [];
  byte sequenceTable [];
  byte pathTable [];
  byte offsetTable [];
  byte keyTable [];
  
  /**
   * Index of the entry taken on the last dive, dash or zig frame. The position offsets are
   * computed from it.
   */
  int lastIndex;
  
    public int hitPoints, attackPower, aiState, speed, killScore, cooldown, tier, score, frame;
  public int holdFrames,  reachTip, reachBase, reachSide, jumpTimer, jumpPlan, sequenceIndex;
  public int positionX, y, startX, startY, facing, baseX, baseY, drawY, targetY;
  public int hitTimer, keyCode, ammo, shown;
  public int flashKind, flashTimer;
  public int groundY;
  public int startTicks;
  public int remaining, aiTimer;
  public int width, range;
  /**
   * GameScreen.updateBounds writes the body's ends and middle; lastLane is the last lane stood on
   * and screenX the screen x the camera holds the actor at.
   */
  public int bodyLeft, bodyRight, bodyCentre, lastLane, screenX;
  public boolean canMoveRight, canAttack, hurt, canMoveLeft;
  public boolean  canMoveUp, canMoveDown, exitedLeft, exitedRight;

      
  public int type ;
  public byte state;
  private int frameTick;

  
  private byte frameCount;
 


//StopState 0
//LeftState 1
//RightState 2
//BackState 3
//ForwardState 4
//JumpState 5
//DiveState 6
//SpinState 7
//HoverState 8
//WaitState 9
//SwayState 10
//BounceState 11
//DashState 12
//RetreatState  13
//CircleState  14
//ZigState  15
//FreezeState  16

  public Enemy()
  {
	// Every table stays null until setLevel runs, so call setLevel before setState.
	hurt = false;
	canMoveLeft = true;
	canMoveRight = true;
	canAttack = true;
	canMoveUp = true;
	canMoveDown = true;
	exitedLeft = false;
	exitedRight = false;
	aiTimer = 0;

	
	deathCountdown = 16;
	hitTimer = -1;
	shown = 1;
	flashKind = 0;
	flashTimer = 0;
  }
  
   /**
    * t must be 0 to 6, the length of every EnemyStats array.
    */
   public void setLevel(int t)
  {
    EnemyStats stats = new EnemyStats();
    type = t;
    hitPoints = stats.maxHealth[t];
    cooldown = stats.cooldowns[t];
    attackPower = stats.damages[t];
    killScore = stats.prices[t];
    tier = stats.tiers[t];
    width = stats.sizes[t];
    speed = stats.speeds[t];
    range = stats.ranges[t];
    moves = stats.moveSteps[t];
    mutations = stats.moveChoices[t];
    intervals = stats.frames[t];
    timeline = stats.frameCounts[t];
    delays = stats.moveDelays[t];
    defaultValue = stats.priorities[t];
    frameCount = stats.counts[t];
    shown = 1;
    
    // Type 0 gets the bounce, dash, retreat, circle and freeze tables. Types 1 to 3 get zig's
    // patternTable, and only type 1 gets hover's stepsTable. A state whose table was not set here
    // cannot be entered.
    switch(type)
    {
	    case 0:
	    	deathCountdown = 50;
	    	shapeTable = stats.currentPhase;
	    	sequenceTable = stats.attackPhase;
	        offsetTable = stats.attackWeights;
	        keyTable = stats.cooldownTurns;
	        pathTable = stats.bossDamage;
	    	break;
	    case 1:
	    	stepsTable = stats.attackDuration;
	        patternTable = stats.attackSpeeds;
	        break;
	    case 2:
	    	patternTable = stats.deathTurns;
	        break;
	    case 3:
	    	patternTable = stats.idleTurns;
	        break;
      
    }
    stats = null;
  }
  

  public void applyAction(byte action)
  {
    // Unless the type is 0, an enemy walking back or forward drops the walk at once for any other
    // action.
    if (type != 0 && (state == backState || state == forwardState) && action != backState && action != forwardState)
    {
      setState(action);
    }
    else if ((action == 7 || action == 9 || action == zigState || action == retreatState || action == hoverState || action == freezeState)
        && state != zigState && state != waitState)
    {
      // Spin, wait, zig, retreat, hover and freeze cut in and play their first step now, unless a
      // zig or wait is running.
      setState(action);
      advance();
      remaining--;
    }
    else
    {
      // Otherwise the current state plays out its remaining steps. The new action takes over in
      // the call that brings remaining to 0, or at once if nothing was left.
      if (remaining > 0)
      {
        advance();
        remaining--;
      }
      if (remaining == 0)
        setState(action);
    }
  }

  // Set enemy state
  public void setState(byte newState)
  {
    // remaining counts advance() calls, since each table entry is held for frameCount calls.
    // Example: type 1 has frameCount 2 and 2 intervals, so leftState gives 4 and backState doubles
    // that to 8.
    state = newState;
    switch (newState)
    {
      case stopState:          
        remaining = frameCount;
        break;
      case leftState:
        remaining = frameCount * intervals.length;
        break;
      case rightState:
        remaining = frameCount * intervals.length;
        break;
      case backState:
        remaining = frameCount * intervals.length * 2;
        break;
      case forwardState:
        remaining = frameCount * intervals.length * 2;
        break;
      case jumpState:
        remaining = frameCount * moves.length;
        holdFrames = cooldown;
        break;
      case diveState:
        remaining = frameCount * mutations.length;
        holdFrames = attackPower;
        break;
      case spinState:
        remaining = frameCount * timeline.length;
        break;
      case hoverState:
        remaining = frameCount * stepsTable.length;
        break;
      case waitState:
        remaining = frameCount * delays.length;
        break;
      case bounceState:
        remaining = frameCount * shapeTable.length;
        break;
      case dashState:
        remaining = frameCount * offsetTable.length;
        break;
      case retreatState:
        remaining = frameCount * sequenceTable.length;
        break;
      case circleState:
        remaining = frameCount * keyTable.length;
        break;
      case zigState:
        // Zig takes one entry per call, so no frameCount factor. Only zig restarts its table;
        // other states continue from the current sequenceIndex.
        remaining = patternTable.length;
        sequenceIndex = 0;
        break;
      case freezeState:
        remaining = frameCount * pathTable.length;
        break;
    }
    startTicks = remaining;
  }
  
  public void advance()
  {
    // drawY restarts at groundY on every call, so any offset set below lasts for that call only.
    drawY = groundY;
    switch (state)
    {
      case stopState:
        frame = defaultValue;
        break;
      case leftState:
        facing = 0;
        // A new entry is taken only when frameTick is 0, and frameTick cycles from 0 to
        // frameCount-1. The wrap check is needed because sequenceIndex carries over from the
        // previous state's table.
        if (frameTick == 0)
        {
          if (sequenceIndex >= intervals.length)
            sequenceIndex = 0;
          frame = intervals[sequenceIndex];
          positionX -= width;
          sequenceIndex++;
        }
        frameTick++;
        if (frameTick >= frameCount)
          frameTick = 0;
        break;
      case rightState:
        facing = 1;
        if (frameTick == 0)
        {
          if (sequenceIndex >= intervals.length)
            sequenceIndex = 0;
          frame = intervals[sequenceIndex];
          positionX += width;
          sequenceIndex++;
        }
        frameTick++;
        if (frameTick >= frameCount)
          frameTick = 0;
        break;
      case backState:
        if (frameTick == 0)
        {
          if (sequenceIndex >= intervals.length)
            sequenceIndex = 0;
          frame = intervals[sequenceIndex];
          // With two or fewer frames every frame moves by 3. Longer tables hold still on frames
          // equal to intervals[1].
          if (intervals.length<=2||(intervals.length > 2 && frame != intervals[1]))
          {
            // Shifting drawY as well keeps this call's target in step with the moved groundY.
            drawY -= 3;
            groundY -= 3;
          }
          sequenceIndex++;
        }
        frameTick++;
        if (frameTick >= frameCount)
          frameTick = 0;
        break;
      case forwardState:
        if (frameTick == 0)
        {
          if (sequenceIndex >= intervals.length)
            sequenceIndex = 0;
          frame = intervals[sequenceIndex];
          if (intervals.length<=2 ||(intervals.length > 2 && frame != intervals[1]))
          {
            drawY += 3;
            groundY += 3;
          }
          sequenceIndex++;
        }
        frameTick++;
        if (frameTick >= frameCount)
          frameTick = 0;
        break;
      case jumpState:          
        if (frameTick == 0)
        {
          if (sequenceIndex >= moves.length)
            sequenceIndex = 0;
          frame = moves[sequenceIndex];
          sequenceIndex++;
          // Only types 2 and 5 travel while jumping or diving, by width per frame. A facing
          // other than 0 or 1 does not move.
          if (type == 2 || type == 5)
          {
            if (facing == 0)
              positionX -= width;
            else if (facing == 1)
              positionX += width;
          }
        }
        frameTick++;
        if (frameTick >= frameCount)
          frameTick = 0;
        break;
      case diveState:          
        if (frameTick == 0)
        {
          if (sequenceIndex >= mutations.length)
            sequenceIndex = 0;
          frame = mutations[sequenceIndex];
          lastIndex = sequenceIndex;
          if (type == 5 || type == 2)
          {
            if (facing == 0)
              positionX -= width;
            else if (facing == 1)
              positionX += width;
          }
          sequenceIndex++;
        }
        // Frames are matched by value, so any frame equal to entries 1 to 3 applies. For type 0
        // these are all 11, giving offsets -16, -18 and -16 at indices 1, 2 and 3.
        if (type == 0 && (frame == mutations[1] || frame == mutations[2] || frame == mutations[3]))
          drawY = groundY - 18 + Math.abs(lastIndex - 2) * 2;
        // Type 2 lunges by index: indices 2 to 6 give -27, -36, -27, -11 and 0.
        if (type == 2)
        {
          if (lastIndex == 2)
            drawY = groundY - 27;
          else if (lastIndex == 3)
            drawY = groundY - 36;
          else if (lastIndex == 4)
            drawY = groundY - 27;
          else if (lastIndex == 5)
            drawY = groundY - 11;
          else if (lastIndex == 6)
            drawY = groundY;
        }
        frameTick++;
        if (frameTick >= frameCount)
          frameTick = 0;
        break;
      case spinState:
        if (frameTick == 0)
        {
          if (sequenceIndex >= timeline.length)
            sequenceIndex = 0;
          frame = timeline[sequenceIndex];
          sequenceIndex++;
        }
        frameTick++;
        if (frameTick >= frameCount)
          frameTick = 0;
        break;
      case hoverState:
        if (frameTick == 0)
        {
          if (sequenceIndex >= stepsTable.length)
            sequenceIndex = 0;
          frame = stepsTable[sequenceIndex];
          sequenceIndex++;
        }
        // Hover applies a fixed offset of -2 on every call.
        drawY = groundY - 2;
        frameTick++;
        if (frameTick >= frameCount)
          frameTick = 0;
        break;
      case waitState:            
        if (frameTick == 0)
        {
          if (sequenceIndex >= delays.length)
            sequenceIndex = 0;
          frame = delays[sequenceIndex];
          sequenceIndex++;
        }
        frameTick++;
        if (frameTick >= frameCount)
          frameTick = 0;
        break;
      case bounceState:            
        if (frameTick == 0)
        {
          if (sequenceIndex >= shapeTable.length)
            sequenceIndex = 0;
          frame = shapeTable[sequenceIndex];
          holdFrames = 7;
          sequenceIndex++;
        }
        frameTick++;
        if (frameTick >= frameCount)
          frameTick = 0;
        break;
      case dashState:
        if (frameTick == 0)
        {
          if (sequenceIndex >= offsetTable.length)
            sequenceIndex = 0;
          frame = offsetTable[sequenceIndex];
          lastIndex = sequenceIndex;
          holdFrames = 5;
          if (facing == 0 && sequenceIndex != offsetTable.length)
            positionX -= 8;
          else if (facing == 1 && sequenceIndex != offsetTable.length)
            positionX += 8;
          sequenceIndex++;
        }
        // Frames are matched by value and need at least five entries. For type 0, entries [2] and
        // [4] are 11 and 9, so indices 2 to 6 all apply; -14 + lastIndex gives -12 at 2 and -8 at
        // 6.
        if (frame == offsetTable[2] || frame == offsetTable[4])
          drawY = groundY - 14 + lastIndex;
        frameTick++;
        if (frameTick >= frameCount)
          frameTick = 0;
        break;
      case retreatState:          
        if (frameTick == 0)
        {
          if (sequenceIndex >= sequenceTable.length)
            sequenceIndex = 0;
          frame = sequenceTable[sequenceIndex];
          sequenceIndex++;
        }
        frameTick++;
        if (frameTick >= frameCount)
          frameTick = 0;
        break;
      case circleState:            
        if (frameTick == 0)
        {
          if (sequenceIndex >= keyTable.length)
            sequenceIndex = 0;
          frame = keyTable[sequenceIndex];
          sequenceIndex++;
        }
        frameTick++;
        if (frameTick >= frameCount)
          frameTick = 0;
        break;
      case zigState:
        // Zig ignores frameTick and steps on every call. Its first four entries shift positionX by 10,
        // with the sign opposite to left and right.
        if (sequenceIndex >= patternTable.length)
          sequenceIndex = 0;
        frame = patternTable[sequenceIndex];
        lastIndex = sequenceIndex;
        if (facing == 0 && sequenceIndex < 4)
          positionX += 10;
        else if (facing == 1 && sequenceIndex < 4)
          positionX -= 10;
        sequenceIndex++;
        // The offset peaks at index 2: indices 0 to 5 give -10, -16, -18, -16, -10 and 0. From
        // index 6 the formula turns positive, e.g. +14, so the clamp holds it at groundY.
        drawY = groundY - (18 - 2 * (lastIndex - 2) * (lastIndex - 2));
        if (drawY >= groundY)
          drawY = groundY;
        break;
      case freezeState:
        if (frameTick == 0)
        {
          if (sequenceIndex >= pathTable.length)
            sequenceIndex = 0;
          frame = pathTable[sequenceIndex];
          sequenceIndex++;
        }
        frameTick++;
        if (frameTick >= frameCount)
          frameTick = 0;
        break;
    }
  }
}
