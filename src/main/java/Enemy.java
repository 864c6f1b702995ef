public class Enemy{
  

  // Enemy state
  public final  byte stopState = 0;
  /**
   * These must stay final with constant initializers, because setState and advance use them as case
   * labels.
   */
  public final  byte leftState = 1;
  public final  byte rightState = 2;
  public final  byte backState = 3;
  public final  byte forwardState = 4;
  public final  byte attackState = 5;
  public final  byte jumpKickState = 6;
  public final  byte hurtState = 7;
  public final byte heldState = 8;
  public final byte knockdownState = 9;
  public final byte swayState = 10;
  public final byte heavyAttackState = 11;
  public final byte flyingKickState = 12;
  public final byte grabState  = 13;
  public final byte throwItemState  = 14;
  public final byte thrownState  = 15;
  public final byte throwState  = 16;
  public byte moveAction;
  public byte attackAction;
  
  public final int  startOffset= 0;
  public final int stepOffset = 1;
  public int  deathCountdown;
  byte hurtFrames [];
  byte walkFrames [];
  byte attackFrames [];
  byte jumpKickFrames [];
  byte knockdownFrames [];
  byte standFrame;
  byte heldFrames [];
  byte thrownFrames [];
  byte heavyAttackFrames [];
  byte grabFrames [];
  byte throwFrames [];
  byte flyingKickFrames [];
  byte throwItemFrames [];
  
  /**
   * Index of the entry taken on the last jump kick, flying kick or thrown frame. The position
   * offsets are computed from it.
   */
  int lastIndex;
  
    public int hitPoints, attackPower, aiState, sightRange, killScore, cooldown, tier, score, frame;
  public int holdFrames,  reachTip, reachBase, reachSide, jumpTimer, jumpPlan, sequenceIndex;
  public int positionX, y, startX, startY, facing, baseX, baseY, drawY, targetY;
  public int hitTimer, keyCode, ammo, shown;
  public int flashKind, flashTimer;
  public int groundY;
  public int startTicks;
  public int remaining, aiTimer;
  public int walkStep, range;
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
//AttackState 5
//JumpKickState 6
//HurtState 7
//HeldState 8
//KnockdownState 9
//SwayState 10
//HeavyAttackState 11
//FlyingKickState 12
//GrabState  13
//ThrowItemState  14
//ThrownState  15
//ThrowState  16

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
    killScore = stats.killScores[t];
    tier = stats.tiers[t];
    walkStep = stats.walkSteps[t];
    sightRange = stats.sightRanges[t];
    range = stats.ranges[t];
    attackFrames = stats.attackFrames[t];
    jumpKickFrames = stats.jumpKickFrames[t];
    walkFrames = stats.walkFrames[t];
    hurtFrames = stats.hurtFrames[t];
    knockdownFrames = stats.knockdownFrames[t];
    standFrame = stats.standFrames[t];
    frameCount = stats.frameCounts[t];
    shown = 1;
    
    // Type 0 gets the heavy attack, flying kick, grab, throw item and throw tables. Types 1 to 3
    // get thrownFrames, and only type 1 gets heldFrames. A state whose table was not set here
    // cannot be entered.
    switch(type)
    {
	    case 0:
	    	deathCountdown = 50;
	    	heavyAttackFrames = stats.heavyAttackFrames;
	    	grabFrames = stats.grabFrames;
	        flyingKickFrames = stats.flyingKickFrames;
	        throwItemFrames = stats.throwItemFrames;
	        throwFrames = stats.throwFrames;
	    	break;
	    case 1:
	    	heldFrames = stats.heldFrames;
	        thrownFrames = stats.thrownFramesType1;
	        break;
	    case 2:
	    	thrownFrames = stats.thrownFramesType2;
	        break;
	    case 3:
	    	thrownFrames = stats.thrownFramesType3;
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
    else if ((action == hurtState || action == knockdownState || action == thrownState || action == grabState || action == heldState || action == throwState)
        && state != thrownState && state != knockdownState)
    {
      // Hurt, knockdown, thrown, grab, held and throw cut in and play their first step now, unless
      // a thrown or knockdown is running.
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
    // Example: type 1 has frameCount 2 and 2 walkFrames, so leftState gives 4 and backState doubles
    // that to 8.
    state = newState;
    switch (newState)
    {
      case stopState:          
        remaining = frameCount;
        break;
      case leftState:
        remaining = frameCount * walkFrames.length;
        break;
      case rightState:
        remaining = frameCount * walkFrames.length;
        break;
      case backState:
        remaining = frameCount * walkFrames.length * 2;
        break;
      case forwardState:
        remaining = frameCount * walkFrames.length * 2;
        break;
      case attackState:
        remaining = frameCount * attackFrames.length;
        holdFrames = cooldown;
        break;
      case jumpKickState:
        remaining = frameCount * jumpKickFrames.length;
        holdFrames = attackPower;
        break;
      case hurtState:
        remaining = frameCount * hurtFrames.length;
        break;
      case heldState:
        remaining = frameCount * heldFrames.length;
        break;
      case knockdownState:
        remaining = frameCount * knockdownFrames.length;
        break;
      case heavyAttackState:
        remaining = frameCount * heavyAttackFrames.length;
        break;
      case flyingKickState:
        remaining = frameCount * flyingKickFrames.length;
        break;
      case grabState:
        remaining = frameCount * grabFrames.length;
        break;
      case throwItemState:
        remaining = frameCount * throwItemFrames.length;
        break;
      case thrownState:
        // Thrown takes one entry per call, so no frameCount factor. Only thrown restarts its table;
        // other states continue from the current sequenceIndex.
        remaining = thrownFrames.length;
        sequenceIndex = 0;
        break;
      case throwState:
        remaining = frameCount * throwFrames.length;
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
        frame = standFrame;
        break;
      case leftState:
        facing = 0;
        // A new entry is taken only when frameTick is 0, and frameTick cycles from 0 to
        // frameCount-1. The wrap check is needed because sequenceIndex carries over from the
        // previous state's table.
        if (frameTick == 0)
        {
          if (sequenceIndex >= walkFrames.length)
            sequenceIndex = 0;
          frame = walkFrames[sequenceIndex];
          positionX -= walkStep;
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
          if (sequenceIndex >= walkFrames.length)
            sequenceIndex = 0;
          frame = walkFrames[sequenceIndex];
          positionX += walkStep;
          sequenceIndex++;
        }
        frameTick++;
        if (frameTick >= frameCount)
          frameTick = 0;
        break;
      case backState:
        if (frameTick == 0)
        {
          if (sequenceIndex >= walkFrames.length)
            sequenceIndex = 0;
          frame = walkFrames[sequenceIndex];
          // With two or fewer frames every frame moves by 3. Longer tables hold still on frames
          // equal to walkFrames[1].
          if (walkFrames.length<=2||(walkFrames.length > 2 && frame != walkFrames[1]))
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
          if (sequenceIndex >= walkFrames.length)
            sequenceIndex = 0;
          frame = walkFrames[sequenceIndex];
          if (walkFrames.length<=2 ||(walkFrames.length > 2 && frame != walkFrames[1]))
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
      case attackState:          
        if (frameTick == 0)
        {
          if (sequenceIndex >= attackFrames.length)
            sequenceIndex = 0;
          frame = attackFrames[sequenceIndex];
          sequenceIndex++;
          // Only types 2 and 5 travel while attacking or jump-kicking, by walkStep per frame. A
          // facing other than 0 or 1 does not move.
          if (type == 2 || type == 5)
          {
            if (facing == 0)
              positionX -= walkStep;
            else if (facing == 1)
              positionX += walkStep;
          }
        }
        frameTick++;
        if (frameTick >= frameCount)
          frameTick = 0;
        break;
      case jumpKickState:          
        if (frameTick == 0)
        {
          if (sequenceIndex >= jumpKickFrames.length)
            sequenceIndex = 0;
          frame = jumpKickFrames[sequenceIndex];
          lastIndex = sequenceIndex;
          if (type == 5 || type == 2)
          {
            if (facing == 0)
              positionX -= walkStep;
            else if (facing == 1)
              positionX += walkStep;
          }
          sequenceIndex++;
        }
        // Frames are matched by value, so any frame equal to entries 1 to 3 applies. For type 0
        // these are all 11, giving offsets -16, -18 and -16 at indices 1, 2 and 3.
        if (type == 0 && (frame == jumpKickFrames[1] || frame == jumpKickFrames[2] || frame == jumpKickFrames[3]))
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
      case hurtState:
        if (frameTick == 0)
        {
          if (sequenceIndex >= hurtFrames.length)
            sequenceIndex = 0;
          frame = hurtFrames[sequenceIndex];
          sequenceIndex++;
        }
        frameTick++;
        if (frameTick >= frameCount)
          frameTick = 0;
        break;
      case heldState:
        if (frameTick == 0)
        {
          if (sequenceIndex >= heldFrames.length)
            sequenceIndex = 0;
          frame = heldFrames[sequenceIndex];
          sequenceIndex++;
        }
        // Held applies a fixed offset of -2 on every call.
        drawY = groundY - 2;
        frameTick++;
        if (frameTick >= frameCount)
          frameTick = 0;
        break;
      case knockdownState:            
        if (frameTick == 0)
        {
          if (sequenceIndex >= knockdownFrames.length)
            sequenceIndex = 0;
          frame = knockdownFrames[sequenceIndex];
          sequenceIndex++;
        }
        frameTick++;
        if (frameTick >= frameCount)
          frameTick = 0;
        break;
      case heavyAttackState:            
        if (frameTick == 0)
        {
          if (sequenceIndex >= heavyAttackFrames.length)
            sequenceIndex = 0;
          frame = heavyAttackFrames[sequenceIndex];
          holdFrames = 7;
          sequenceIndex++;
        }
        frameTick++;
        if (frameTick >= frameCount)
          frameTick = 0;
        break;
      case flyingKickState:
        if (frameTick == 0)
        {
          if (sequenceIndex >= flyingKickFrames.length)
            sequenceIndex = 0;
          frame = flyingKickFrames[sequenceIndex];
          lastIndex = sequenceIndex;
          holdFrames = 5;
          if (facing == 0 && sequenceIndex != flyingKickFrames.length)
            positionX -= 8;
          else if (facing == 1 && sequenceIndex != flyingKickFrames.length)
            positionX += 8;
          sequenceIndex++;
        }
        // Frames are matched by value and need at least five entries. For type 0, entries [2] and
        // [4] are 11 and 9, so indices 2 to 6 all apply; -14 + lastIndex gives -12 at 2 and -8 at
        // 6.
        if (frame == flyingKickFrames[2] || frame == flyingKickFrames[4])
          drawY = groundY - 14 + lastIndex;
        frameTick++;
        if (frameTick >= frameCount)
          frameTick = 0;
        break;
      case grabState:          
        if (frameTick == 0)
        {
          if (sequenceIndex >= grabFrames.length)
            sequenceIndex = 0;
          frame = grabFrames[sequenceIndex];
          sequenceIndex++;
        }
        frameTick++;
        if (frameTick >= frameCount)
          frameTick = 0;
        break;
      case throwItemState:            
        if (frameTick == 0)
        {
          if (sequenceIndex >= throwItemFrames.length)
            sequenceIndex = 0;
          frame = throwItemFrames[sequenceIndex];
          sequenceIndex++;
        }
        frameTick++;
        if (frameTick >= frameCount)
          frameTick = 0;
        break;
      case thrownState:
        // Thrown ignores frameTick and steps on every call. Its first four entries shift positionX
        // by 10, with the sign opposite to left and right.
        if (sequenceIndex >= thrownFrames.length)
          sequenceIndex = 0;
        frame = thrownFrames[sequenceIndex];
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
      case throwState:
        if (frameTick == 0)
        {
          if (sequenceIndex >= throwFrames.length)
            sequenceIndex = 0;
          frame = throwFrames[sequenceIndex];
          sequenceIndex++;
        }
        frameTick++;
        if (frameTick >= frameCount)
          frameTick = 0;
        break;
    }
  }
}
