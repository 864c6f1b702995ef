/**
 * Layout and text data for stages 0 to 3, with stage 0 as a placeholder. It holds shape placements
 * for each row, spawn tables, the x span each row covers, and the stage titles and story lines.
 * Tables that pair up by index must keep matching shapes: shapes, shapeSlots and shapeOffsets, and
 * spawnTypes and spawnPositions. rowCounts gives each stage's row count, 1, 4, 4 and 5, which is
 * the number of rows in the stage's shape and spawn tables and the length of its rowOffsets,
 * rowLimits and rowSteps entries.
 */
public class LevelData{

  /**
   * shapes, shapeSlots and shapeOffsets are parallel tables indexed [stage][row][i]. A row has the
   * same length in all three, and stage 0 is an empty placeholder.
   */
  public int [][][] shapes = {
    // Stage 0
    {
      {}
    },
    // Stage 1
    {
      { 0, 0, 1 },

      { 1, 1, 0 },

      { 0, 0, 0 },

      { 0, 1 }
    },
    // Stage 2
    {
      { 1, 1, 1 },

      { 0, 1 },
      
      { 0, 0, 1 },

      { 1, 1, 0 }
    },
    // Stage 3
    {
      { 1, 1, 1, 1, 0, 0, 0, 0, 1 },

      { 1, 0, 1 },

      { 0, 0, 1, 1 },

      { 1, 1, 1, 0 },

      { 1, 1, 0 }
    }
  };
  
  public int [][][] shapeSlots = {
    // Stage 0
    {
      {}
    },
    // Stage 1
    {
      { 0, 2, 5 },

      { 5, 1, 7 },

      { 4, 0, 8 },

      { 0, 3 }
    },
    // Stage 2
    {
      { 6, 7, 0 },

      { 4, 8 },
      
      { 6, 1, 0 },

      { 7, 6, 8 },
    },
    // Stage 3
    {
      { 5, 6, 5, 5, 7, 8, 6, 7, 7 },

      { 0, 2, 8 },

      { 6, 7, 1, 8 },

      { 5, 0, 2, 7 },

      { 0, 3, 1 }
    }
  };
  
  /**
   * Offsets stay inside their row's span. Stage 3 row 0 reaches 1800 within its 2560-wide span,
   * while every 256-wide row holds offsets of at most 200.
   */
  public int [][][] shapeOffsets = {
    // Stage 0
    {
      {}
    },
    // Stage 1
    {
      { 40, 90, 170 },

      { 50, 75, 140 },

      { 70, 140, 180 },

      { 60, 160 }
    },
    // Stage 2
    {
      { 70, 80, 140 },

      { 80, 180 },
      
      { 70, 120, 160 },

      { 95, 150, 200 }
    },
    // Stage 3
    {
      { 160, 320, 440, 670, 850, 1100, 1440, 1690, 1800 },

      { 60, 110, 175 },

      { 55, 110, 140, 190 },

      { 75, 120, 160, 185 },

      { 70, 170, 120 }
    }
  };
  
  /**
   * The count includes placeholder stage 0, matching the four entries of stageNames, stageTitles,
   * stageSubtitles, timeLimits and bonusModes.
   */
  public int stageCount = 4;
  
  public String [] stageNames = {
    "", "Stage one", "Stage two", "Stage three"
  };
  
  public String [] stageTitles = {
    "", "Hunting in the", "Base camp", "Airport adventure"
  };
  
  public String [] stageSubtitles= 
  {
	  "",	"jungle",		"exploration",	""  };
  
  public String [] introText = {
      "In 2008, there is",
      "a Dinosaur Garden",
      "in the middle of",
      "an African jungle",
      "which was ",
      "established by a",
      "secret ",
      "multinational",
      "organization.",
      "People who like",
      "adventure pay a",
      "lot of money just",
      "want to see the",
      "giant animals even",
      "though it is",
      "dangerous.  A",
      "Dinosaur",
      "controller is a",
      "very dangerous",
      "job, not only does",
      "it face the",
      "terrible dinosaurs ",
      "but it also faces",
      "poachers."
  };
  
  public String [] endingText = {
      "Bravely fight and",
      "bring peace to",
      "dinosaur world but",
      "remember there are",
      "still a lot of",
      "poachers; dinosaur",
      "world needs you,",
      "brave hunter, to",
      "keep the peace."
  };
  
  public int [] timeLimits = {
    0, 0, 0, 0
  };
  
  /**
   * Indexed [stage][row]. Each spawnTypes entry pairs with the spawnPositions entry at the same
   * index. A loadedTypes row has its own, usually shorter, length.
   */
  public byte [][][] loadedTypes = {
    {{ 1 }},
    {{ 1 }, { 1, 2, 4 }, { 1, 2, 4 }, { 1, 2, 4, 5 }},
    {{ 1, 2 }, { 1, 2, 5 }, { 1, 2, 4, 5 }, { 1, 2, 3, 4, 5 }},
    {{ 1, 2 }, { 4 },{ 5 },{ 4, 5 },{ 6 ,4, 5 }}
  };
  
  /**
   * Each row holds exactly the values listed once in the loadedTypes row for the same stage and
   * row. For example, stage 2 row 3 spawns 3, 1, 2, 4 and 5 against loaded 1, 2, 3, 4 and 5, so a
   * value added here keeps that match only if loadedTypes gains it too.
   */
  public byte [][][] spawnTypes = {
    {{ 1, 1 }},
    {{ 1, 1 }, { 1, 1, 1, 2, 2, 2, 4 }, { 1, 1, 1, 2, 2, 2, 4 }, { 5, 1, 2, 2, 4 }},
    {{ 1, 1, 2, 2 }, { 1, 1, 1, 2, 5 }, { 1, 1, 2, 2, 4, 5 }, { 3, 1, 2, 4, 5 }},
    {{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},{ 4,4,4,4 },{ 5,5,5,5 },{4,4,5,5},{6,4,5}}
  };
  
  public int [][][] spawnPositions = {
    {{ 170, 190 }},
    {{ 70, 90 }, { 60, 80, 120,75,140,180,200 }, { 70, 90, 160,80,170,190,210 }, { 190, 70,150, 120,160 }},
    {{ 60, 180, 70, 100 }, { 90, 120,200,160,180 }, { 60,100, 120,170,70,150 }, { 180,120, 80,160,140 }},
    {{ 180,380,550,778,880,1240,1590,1666,1960,2000,2240,2300,
    	      	 260, 460,612,969,1037,1451,1540,1790,1880,2164,2260,2470}, { 180,120, 160 ,200}, { 90, 130, 150 ,200}, { 90, 130, 150 ,200}, { 180,120, 170 }}
  };
  
  public int [] rowCounts = {
    1, 4, 4, 5
  };
  
  /**
   * Each row's limit equals the next row's offset, so a stage's rows form one continuous run.
   * Stage 1 splits 0 to 1024 into four 256-wide rows. Stage 3's row 0 spans 0 to 2560, which holds
   * its spawn positions up to 2470, and its later rows are 256 each.
   */
  public int [][] rowOffsets = {
    { 0 },
    { 0, 256, 512, 768 },
    { 0, 256, 512, 768 },
    { 0, 2560, 2816, 3072, 3328 }
  };
  
  public int [][] rowLimits = {
    { 256 },
    { 256, 512, 768, 1024 },
    { 256, 512, 768, 1024 },
    { 2560, 2816, 3072,  3328, 3584 }
  };
  
  public int [][] rowSteps = {
    { 2 },
    { 0, 0, 0, 1 },
    { 0, 0, 0, 1 },
    { 3, 0, 0, 0, 1}};
  
  public int [] bonusModes = {
    0, 0, 0, 0
  };
  
}
