/*
 * Runs a small script language that drives the game's hero, camera, cursor and tile map objects
 * step by step. init registers the literal names, flag names and command names, and loadScripts
 * then turns the script file into a flat table of entries, each holding a command id and three
 * numeric arguments, with one start index per label and a closing zero entry per section.
 * jumpToLabel starts a script, and run, called repeatedly, executes entries from pc, maps each
 * command id to an opcode and dispatches to one handler per opcode. A handler returning false
 * leaves pc on its step so the step resumes on the next run call, with waitTime and elapsed
 * carrying its time. init must precede loadScripts, and bindGame must precede any step that uses
 * agent.
 */
package unnamed;

public final class ScriptRunner {
    /**
     * lastTime -1 marks that run has never been called, so the first call measures a delta of 0.
     */
    public ScriptRunner()
    {
        this.buffer = new char[NBUFFER];
        this.lastTime = -1L;
    }

    
    /**
     * Appends a name and the id lookupName returns for it at index nameCount; ids may repeat, as
     * false, the ret command and SHOWMEM all resolve to 0.
     */
    private void addName(final char[] name, final short id)
    {
        this.names[this.nameCount] = name;
        this.nameIds[this.nameCount] = id;
        this.nameCount++;
    }
    
    
    // Registers a command: the name resolves to a command id, which commandOpcodes maps to its opcode.
    private void addCommand(final char[] name, final short opcode)
    {
        // Command ids count up from 0 in registration order, so ret is 0, restart 1, setvar 2 and
        // agentsettransform 49.
        final int id = this.commandCount;
        this.names[this.nameCount] = name;
        this.nameIds[this.nameCount] = (short)id;
        this.commandOpcodes[id] = opcode;
        this.commandCount++;
        this.nameCount++;
    }


    /**
     * Reads decimal digits up to the '\0' that readToken writes; no sign is handled, and each
     * character adds c - '0', so "42" gives 0*10+4 = 4, then 4*10+2 = 42. The short casts wrap any
     * value above 32767.
     */
    private static short parseShort(final char[] data)
    {
        short result = 0;
        int index = 0;
        char c;
        while ((c = data[index++]) != '\0')
        {
            result = (short)(result * 10);
            result += (c - '0');
        }
        return result;
    }


    /**
     * A leading digit makes the token a literal; otherwise the first registered name that is a
     * prefix of the token wins, so registration order decides between candidates. The string spans
     * the whole buffer, '\0' and leftovers included, which the prefix test ignores. An unmatched
     * name yields 0, the id of false and of the ret command.
     */
    private short lookupName(final char[] name)
    {
        if (name[0] >= '0' && name[0] <= '9')
        {
            return parseShort(name);
        }

        for (int i = 0; i < this.nameCount; i++)
        {
            if (String.valueOf(name).startsWith(String.valueOf(this.names[i])))
            {
                return this.nameIds[i];
            }
        }
        
        return 0;
    }

    /**
     * Fills the next entry of the pool that init allocates; when the pool is full, the
     * out-of-range index is caught, its stack trace printed, and the entry dropped with entryCount
     * unchanged.
     */
    private void addEntry(final short opcode, final short arg1, final short arg2, final short arg3)
    {
        try
        {
            final ScriptEntry entry = this.entries[this.entryCount];
            entry.opcode = opcode;
            entry.arg1 = arg1;
            entry.arg2 = arg2;
            entry.arg3 = arg3;

            this.entryCount++;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * pc 0 means idle, since entry 0 is the placeholder init adds and ending a script sets pc back
     * to 0; jumpToLabel refuses to start while this is true.
     */
    public final boolean isActive()
    {
        return this.pc != 0;
    }

        
    /**
     * Reads one script section: each line becomes one entry, whose first token gives the command
     * id and whose next three tokens, literals or names, give arg1 to arg3, with any further
     * tokens ignored. For "setvar GODMODE 1" the entry is command id 2, arg1 4, arg2 1, arg3 0.
     */
    private void loadScript(final Tokenizer tok, final int labelID)
    {
        // The label points at the first entry this section adds.
        this.labelPos[labelID] = this.entryCount;

        while (tok.markTokenEnd())
        {
            tok.readToken();

            if (String.valueOf(tok.token).startsWith("$$$"))
            {
                break;
            }
            
            // Entries store the command id, not the opcode; run maps it through commandOpcodes.
            final short commandId = this.lookupName(tok.token);
            short arg1 = 0;
            short arg2 = 0;
            short arg3 = 0;
            
            int index = 0;
            // readToken returns false once pos reaches the line end found by markTokenEnd, which
            // ends this line's argument loop.
            while (tok.readToken())
            {
                switch (index)
                {
                    case 0:
                        arg1 = this.lookupName(tok.token);
                        break;

                    case 1:
                        arg2 = this.lookupName(tok.token);
                        break;

                    case 2:
                        arg3 = this.lookupName(tok.token);
                        break;

                    default:
                        break;
                }
                index++;                
            }

            this.addEntry(commandId, arg1, arg2, arg3);            
        }
        
        // The closing entry has command id 0, which run handles like ret; it is also added when
        // the source runs out before a $$$ line.
        this.addEntry((short)0, (short)0, (short)0, (short)0);        
    }

    
    /**
     * Order matters. Entry 0 must be added first so no label starts at 0, and commandCount must be 0
     * before the first addCommand so ret and restart get ids 0 and 1, the two ids run handles before
     * commandOpcodes.
     */
    public final void init()
    {
        for (int i = 0; i < this.flags.length; i++)
        {
            this.flags[i] = 0;
        }
        
        // A fresh pool replaces any entries loaded before, and the placeholder added below claims
        // index 0.
        for (int i = 0; i < this.entries.length; i++)
        {
            this.entries[i] = new ScriptEntry();
        }

        this.pc = 0;
        this.entryCount = 0;
        this.addEntry((short)0, (short)0, (short)0, (short)0);

        this.commandCount = 0;

        // Scripts can write true and false as arguments, resolving to 1 and 0.
        this.addName("true".toCharArray(), (short)1);
        this.addName("false".toCharArray(), (short)0);

        this.addCommand("ret".toCharArray(), (short)100);
        this.addCommand("restart".toCharArray(), (short)101);
        this.addCommand("setvar".toCharArray(), (short)102);
        this.addCommand("delay".toCharArray(), (short)103);
        this.addCommand("suspend".toCharArray(), (short)104);

        this.registerNames();
    }

    
    /**
     * Only pc is cleared: the current step is abandoned, run returns at once from then on, and
     * jumpToLabel may start a new script.
     */
    public final void reset()
    {
        this.pc = 0;        
    }
    
    
    /**
     * agent is null until this runs, so it must come before any step that uses the hero.
     */
    public final void bindGame()
    {
        this.map = Game.tileMap;
        this.agent = map.hero;
    }

    
    /**
     * Starts the script at labelID and runs it at once, or does nothing while a script is active
     * or when the label's entry index lies outside the table. Because it proceeds only when pc is
     * 0, returnPc becomes 0, so ret or the closing entry ends the script, while restartPc keeps
     * the label start for restart. A label that loadScripts never set stays at 0, so run returns
     * without doing anything.
     */
    public final void jumpToLabel(final int labelID)
    {
        if (this.isActive())
        {
            return;
        }

        final int labelAddress = this.labelPos[labelID];
        if (labelAddress < 0 || labelAddress >= this.entryCount)
        {
            return;
        }

        // -1 tells run that the first step starts fresh.
        this.waitTime = -1;
        this.labelIndex = labelID;
        this.returnPc = this.pc;
        this.pc = labelAddress;
        this.restartPc = this.pc;

        this.run();
    }
    

    /**
     * Executes steps from pc within one call until one is unfinished or the script ends; delta is
     * the time since the previous call and is shared by every step of this call, and finished
     * steps consume none of it, so several can complete in one call.
     */
    public final void run()
    {
        long delta = 0L;
        final long now = Game.now();
        if (this.lastTime != -1L)
        {
            delta = now - this.lastTime;
        }
        // Stored on every call, idle ones included, so delta always measures the gap between
        // consecutive run calls.
        this.lastTime = now;

        if (this.pc == 0)
        {
            return;
        }

        if (this.pc < 0 || this.pc >= this.entryCount)
        {
            return;
        }

        while (true)
        {
            final ScriptEntry entry = this.entries[this.pc];
            // Command id 0 (ret, the closing entry or an unmatched name) and 1 (restart) are
            // handled here; the loop stops even after restart, so a restarted script resumes on
            // the next call.
            if (entry.opcode == 0)
            {
                this.returnToCaller();
                break;
            }

            if (entry.opcode == 1)
            {
                this.restart();
                break;
            }

            // Handlers read their arguments from these fields, not from the entry.
            this.arg1 = entry.arg1;
            this.arg2 = entry.arg2;
            this.arg3 = entry.arg3;

            // Registered ids map to opcodes 100 to 149; an unregistered id reads 0, which no case
            // matches, so done stays false and the step repeats on every call.
            final int opcode = this.commandOpcodes[entry.opcode];

            // On a step's first tick waitTime and elapsed start at 0, which handlers test (elapsed
            // == 0) to run their one-time setup. Later ticks add delta, raised to at least 1 so
            // elapsed is not 0 again and setup is not repeated; with calls 16 apart, waitTime goes
            // 0, 16, 32.
            if (this.waitTime == -1)
            {
                this.waitTime = 0;
                this.elapsed = 0L;
            }
            else
            {
                if (delta <= 0L)
                {
                    delta = 1L;
                }

                this.waitTime += delta;
                this.elapsed = delta;
            }

            boolean done = false;
            switch (opcode)
            {
                case 100:
                    done = this.returnToCaller();
                    break;

                case 101:
                    done = this.restart();
                    break;

                case 102:
                    done = this.setVar();
                    break;

                case 103:
                    done = this.delay();
                    break;

                case 104:
                    done = this.suspend();
                    break;

                case 105:
                    done = this.agentWalkTo();
                    break;

                case 106:
                    done = this.moveCameraTo();
                    break;

                case 107:
                    done = this.setCameraPosition();
                    break;

                case 108:
                    done = this.agentSetPosition();
                    break;

                case 109:
                    done = this.agentClimbUp();
                    break;

                case 110:
                    done = this.agentClimbDown();
                    break;

                case 111:
                    done = this.enterSniper();
                    break;

                case 112:
                    done = this.exitSniper();
                    break;

                case 113:
                    done = this.moveCursorTo();
                    break;

                case 114:
                    done = this.sniperShoot();
                    break;

                case 115:
                    done = this.callElevator();
                    break;

                case 116:
                    done = this.takeElevator();
                    break;

                case 117:
                    done = this.agentAttack();
                    break;

                case 118:
                    done = this.killEnemy();
                    break;

                case 119:
                    done = this.killReflector();
                    break;

                case 120:
                    done = this.chaingunFire();
                    break;

                case 121:
                    done = this.findStair();
                    break;

                case 122:
                    done = this.agentSetWeapon();
                    break;

                case 123:
                    done = this.pushBox();
                    break;

                case 124:
                    done = this.agentWaitIdle();
                    break;

                case 125:
                    done = this.teleport();
                    break;

                case 126:
                    done = this.setOutdoors();
                    break;

                case 127:
                    done = this.exitDoor();
                    break;

                case 128:
                    done = this.resetLevel();
                    break;

                case 129:
                    done = this.startCutscene();
                    break;

                case 130:
                    done = this.agentParachuteAt();
                    break;

                case 131:
                    done = this.agentParachuteTo();
                    break;

                case 132:
                    done = this.agentExitParachute();
                    break;

                case 133:
                    done = this.agentEnterState();
                    break;

                case 134:
                    done = this.agentPlayAnim();
                    break;

                case 135:
                    done = this.agentSetAnim();
                    break;

                case 136:
                    done = this.grassMove();
                    break;

                case 137:
                    done = this.agentTransition();
                    break;

                case 138:
                    done = this.birdFly();
                    break;

                case 139:
                    done = this.agentCrawlTo();
                    break;

                case 140:
                    done = this.setSniperAmmo();
                    break;

                case 141:
                    done = this.agentTryToJump();
                    break;

                case 142:
                    done = this.pullLever();
                    break;

                case 143:
                    done = this.spawnExplosion();
                    break;

                case 144:
                    done = this.cameraSetOffset();
                    break;

                case 145:
                    done = this.agentJumpNoCol();
                    break;
                    
                case 146:
                    done = this.agentEndLevel();
                    break;

                case 147:
                    done = this.fadeToWhite();
                    break;

                case 148:
                    done = this.deactivateScriptTrigger();
                    break;
                    
                case 149:
                    done = this.agentSetTransform();
                    break;
            }

            // An unfinished instruction keeps pc and waitTime and is retried on the next call.
            if (!done)
            {
                break;
            }

            // The next step then gets its first tick in this same call.
            this.waitTime = -1;
            this.pc++;
        }
    }
    

    /**
     * returnPc is 0 after jumpToLabel, so this ends the script and isActive turns false.
     */
    private boolean returnToCaller()
    {
        this.pc = this.returnPc;
        return true;
    }

    /**
     * Sends pc back to the label start recorded by jumpToLabel.
     */
    private boolean restart()
    {
        this.pc = this.restartPc;
        return true;
    }
    

    /**
     * arg1 indexes flags, so it must stay below NFLAGS (16); flag names resolve to 0 through 8, so
     * setvar GODMODE true stores 1 in flags[4].
     */
    private boolean setVar()
    {
        this.flags[this.arg1] = this.arg2;
        return true;
    }

    /**
     * arg1 is halved: with 1000 the step finishes once waitTime exceeds 500.
     */
    private boolean delay()
    {
        // With arg1 0 the first tick (waitTime 0) still fails, so the step ends on the next call.
        if (this.waitTime <= (this.arg1 >> 1))
        {
            return false;
        }

        return true;
    }

    /**
     * Never finishes: pc stays on this step, isActive stays true and jumpToLabel is refused until
     * reset clears pc.
     */
    private static boolean suspend()
    {
        return false;
    }


    /**
     * Sections of scripts.pk load in file order as labels 0 to 14, each ended by a $$$ line; if
     * the file ends early, each remaining label gets only a closing entry, so starting it returns
     * at once.
     */
    public final void loadScripts()
    {
        final Tokenizer tok = new Tokenizer();
        tok.setSource("scripts.pk");
            
        this.loadScript(tok, 0);
        this.loadScript(tok, 1);
        this.loadScript(tok, 2);
        this.loadScript(tok, 3);
        this.loadScript(tok, 4);
        this.loadScript(tok, 5);
        this.loadScript(tok, 6);
        this.loadScript(tok, 7);
        this.loadScript(tok, 8);
        this.loadScript(tok, 9);
        this.loadScript(tok, 10);
        this.loadScript(tok, 11);
        this.loadScript(tok, 12);
        this.loadScript(tok, 13);
        this.loadScript(tok, 14);
    }


    /**
     * The first nine names are indexes into flags for setvar; the commands after them take ids 5
     * to 49 in this order, mapped one for one to opcodes 105 to 149.
     */
    private void registerNames()
    {
        this.addName("SHOWMEM".toCharArray(), (short)0);
        this.addName("SHOWFPS".toCharArray(), (short)1);
        this.addName("SHOWCOLLISION".toCharArray(), (short)2);
        this.addName("SHOWSPRITEPOINT".toCharArray(), (short)3);
        this.addName("GODMODE".toCharArray(), (short)4);
        this.addName("INFINITEAMMO".toCharArray(), (short)5);
        this.addName("NOCOLLISION".toCharArray(), (short)6);
        this.addName("HASMACHINEGUN".toCharArray(), (short)7);
        this.addName("UNLOCKALLLEVELS".toCharArray(), (short)8);

        this.addCommand("agentwalkto".toCharArray(), (short)105);
        this.addCommand("movecamerato".toCharArray(), (short)106);
        this.addCommand("setcameraposition".toCharArray(), (short)107);
        this.addCommand("agentsetposition".toCharArray(), (short)108);
        this.addCommand("agentclimbup".toCharArray(), (short)109);
        this.addCommand("agentclimbdown".toCharArray(), (short)110);
        this.addCommand("entersniper".toCharArray(), (short)111);
        this.addCommand("exitsniper".toCharArray(), (short)112);
        this.addCommand("movesniperto".toCharArray(), (short)113);
        this.addCommand("snipershoot".toCharArray(), (short)114);
        this.addCommand("callelevator".toCharArray(), (short)115);
        this.addCommand("takeelevator".toCharArray(), (short)116);
        this.addCommand("agentattack".toCharArray(), (short)117);
        this.addCommand("killenemy".toCharArray(), (short)118);
        this.addCommand("killreflector".toCharArray(), (short)119);
        this.addCommand("chaingunfire".toCharArray(), (short)120);
        this.addCommand("findstair".toCharArray(), (short)121);
        this.addCommand("agentsetweapon".toCharArray(), (short)122);
        this.addCommand("pushbox".toCharArray(), (short)123);
        this.addCommand("agentwaitidle".toCharArray(), (short)124);
        this.addCommand("teleport".toCharArray(), (short)125);
        this.addCommand("setoutdoors".toCharArray(), (short)126);
        this.addCommand("exitdoor".toCharArray(), (short)127);
        this.addCommand("resetlevel".toCharArray(), (short)128);
        this.addCommand("startcutscene".toCharArray(), (short)129);
        this.addCommand("agentparachoote0".toCharArray(), (short)130);
        this.addCommand("agentparachooteto".toCharArray(), (short)131);
        this.addCommand("agentexitparachoote".toCharArray(), (short)132);
        this.addCommand("agententerstate".toCharArray(), (short)133);
        this.addCommand("agentplayanim".toCharArray(), (short)134);
        this.addCommand("agentsetanim".toCharArray(), (short)135);
        this.addCommand("grassmove".toCharArray(), (short)136);
        this.addCommand("agenttransition".toCharArray(), (short)137);
        this.addCommand("birdfly".toCharArray(), (short)138);
        this.addCommand("agentcrawlto".toCharArray(), (short)139);
        this.addCommand("setsniperammo".toCharArray(), (short)140);
        this.addCommand("agenttrytojump".toCharArray(), (short)141);
        this.addCommand("pulllever".toCharArray(), (short)142);
        this.addCommand("spawnexplosion".toCharArray(), (short)143);
        this.addCommand("camerasetoffset".toCharArray(), (short)144);
        this.addCommand("agentjumpnocol".toCharArray(), (short)145);
        this.addCommand("agentendlevel".toCharArray(), (short)146);
        this.addCommand("fadetowhite".toCharArray(), (short)147);
        this.addCommand("deactivatescripttrigger".toCharArray(), (short)148);
        this.addCommand("agentsettransform".toCharArray(), (short)149);
    }
    

    /**
     * On the first tick the hero saves its start y, faces 0 when its x is below the target and 1
     * otherwise, and enters state 2. The step ends early if y changes or the state becomes 17 or
     * 11; otherwise it ends once x reaches or passes the target, snapping x to it and setting
     * state 0. From x 100 toward 150 the hero faces 0 and stops once x is at least 150.
     */
    private boolean agentWalkTo()
    {
        final int targetX = this.arg1;
        if (this.elapsed == 0L)
        {
            this.agentStartY = this.agent.posY;

            this.agent.facing = this.agent.posX < targetX ? (byte)0 : (byte)1;
            this.agent.setState(2);
        }

        if (this.agent.posY != this.agentStartY)
        {
            return true;
        }

        if (this.agent.state == 17)
        {
            return true;
        }

        if (this.agent.state == 11)
        {
            return true;
        }

        if (this.agent.facing == 0)
        {
            if (this.agent.posX >= targetX)
            {
                this.agent.posX = targetX;
                this.agent.setState(0);
                return true;
            }
        }
        else if (this.agent.posX <= targetX)
        {
            this.agent.posX = targetX;
            this.agent.setState(0);
            return true;
        }
        return false;
    }

    /**
     * On level 0 the duration is halved, so arg3 40 becomes 20. arg3 itself is still passed
     * unchanged as the last argument.
     */
    private boolean moveCameraTo()
    {
        int duration = this.arg3;
        if (Game.level == 0)
        {
            duration = this.arg3 >> 1;
        }

        // scrollTo's result decides when the step is done.
        return Game.camera.scrollTo(this.arg1, this.arg2, duration, this.arg3);
    }

    private boolean setCameraPosition()
    {
        final int x = this.arg1;
        final int y = this.arg2;
        Game.camera.moveTo(x, y);
        return true;
    }

    private boolean agentSetPosition()
    {
        this.agent.posX = this.arg1;
        this.agent.posY = this.arg2;
        return true;
    }

    /**
     * While in state 6 the climb advances by elapsed (0 on the first tick) and the step stays
     * open; it finishes once the state is 0, and any other state just waits.
     */
    private boolean agentClimbUp()
    {
        if (this.agent.state == 6)
        {
            this.agent.climbStairUp(this.elapsed);
            return false;
        }
        if (this.agent.state == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Same pattern as agentClimbUp, climbing down.
     */
    private boolean agentClimbDown()
    {
        if (this.agent.state == 6)
        {
            this.agent.climbStairDown(this.elapsed);
            return false;
        }
        if (this.agent.state == 0)
        {
            return true;
        }
        return false;
    }

    private boolean enterSniper()
    {
        this.agent.enterSniperMode();
        return true;
    }

    private boolean exitSniper()
    {
        this.agent.exitSniperMode();
        return true;
    }

    /**
     * Selects slot arg1 and sets its ammo to 10.
     */
    private boolean agentSetWeapon()
    {
        this.agent.selectedItem = this.arg1;
        this.agent.ammo[this.arg1] = 10;
        // A weapon the level gives stays in the '*' cycle, which skips slot 1 without hasItem.
        this.agent.hasItem = true;
        Game.tileMap.hudDirty = true;
        return true;
    }

    /**
     * Moves the cursor up to 3 units per axis per call, not per unit of time, clamping at the
     * target; the cursor is inactive while moving and active again on arrival. From x 10 toward 15
     * it goes to 13, then to 16 clamped to 15.
     */
    public final boolean moveCursorTo()
    {
        final int targetX = this.arg1;
        final int targetY = this.arg2;

        Game.cursor.active = false;

        if (Game.cursor.cursorX < targetX)
        {
            Game.cursor.cursorX += 3;
            if (Game.cursor.cursorX >= targetX)
            {
                Game.cursor.cursorX = targetX;
            }
        }
        else if (Game.cursor.cursorX > targetX)
        {
            Game.cursor.cursorX -= 3;
            if (Game.cursor.cursorX <= targetX)
            {
                Game.cursor.cursorX = targetX;
            }
        }
        if (Game.cursor.cursorY < targetY)
        {
            Game.cursor.cursorY += 3;
            if (Game.cursor.cursorY >= targetY)
            {
                Game.cursor.cursorY = targetY;
            }
        }
        else if (Game.cursor.cursorY > targetY)
        {
            Game.cursor.cursorY -= 3;
            if (Game.cursor.cursorY <= targetY)
            {
                Game.cursor.cursorY = targetY;
            }
        }

        if (Game.cursor.cursorX == targetX && Game.cursor.cursorY == targetY)
        {
            Game.cursor.active = true;
            return true;
        }
        return false;
    }

    /**
     * Waits until the cursor is over a target, then fires once.
     */
    private boolean sniperShoot()
    {
        if (!Game.cursor.isOverTarget())
        {
            return false;
        }

        this.agent.fireAtCursor(false);
        return true;
    }

    /**
     * tryCallElevator runs on every tick; the step ends at once if the first tick already shows
     * state 23, or whenever state 22 is reached, the hero then facing arg1.
     */
    private boolean callElevator()
    {
        this.agent.tryCallElevator();
        if (this.elapsed == 0L && this.agent.state == 23)
        {
            return true;
        }

        if (this.agent.state == 22)
        {
            this.agent.facing = (byte)this.arg1;
            return true;
        }

        return false;
    }

    /**
     * arg1 1 rides down and any other value rides up, started on the first tick; done when the
     * state returns to 0.
     */
    private boolean takeElevator()
    {
        if (this.elapsed == 0L)
        {
            if (this.arg1 == 1)
            {
                this.agent.rideElevatorDown();
            }
            else
            {
                this.agent.rideElevatorUp();
            }
        }

        if (this.agent.state == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Attacks on the first tick, then ends on state 0 (animation 0), state 9 (animation 21 when
     * selectedItem is 1, else 20) or state 27.
     */
    private boolean agentAttack()
    {
        if (this.elapsed == 0L)
        {
            this.agent.attack();
        }

        if (this.agent.state == 0)
        {
            this.agent.setAnim(0);
            return true;
        }

        if (this.agent.state == 9)
        {
            this.agent.setAnim(this.agent.selectedItem != 1 ? 20 : 21);
            return true;
        }

        if (this.agent.state == 27)
        {
            return true;
        }

        return false;
    }

    /**
     * arg1 indexes layer 1 of the tile map, whose object is cast to EnemyActor and left dead at
     * once: health 0, state 7 and its hit animation shown at the last frame.
     */
    private boolean killEnemy()
    {
        final EnemyActor enemy = (EnemyActor)Game.tileMap.layers[1][this.arg1];
        enemy.health = 0;
        enemy.state = 7;
        enemy.setAnim(enemy.actions.hitAnim);
        enemy.jumpToLastFrame();
        return true;
    }

    private static boolean killReflector()
    {
        return true;
    }

    /**
     * Enters state 26 on the first tick and fires the mounted gun with elapsed on every tick.
     */
    private boolean chaingunFire()
    {
        if (this.elapsed == 0L)
        {
            this.agent.setState(26);
        }

        this.agent.fireMountedGun(this.elapsed);

        // Ends once 2000 time units have accumulated, leaving the mounted gun.
        if (this.waitTime >= 2000)
        {
            this.agent.leaveMountedGun();
            return true;
        }
        return false;
    }

    /**
     * On the first tick tries to grab a stair, passing true when arg1 is 0, and faces arg2; done
     * once the state is 6.
     */
    private boolean findStair()
    {
        if (this.elapsed == 0L)
        {
            this.agent.tryGrabStair(this.arg1 == 0);
            this.agent.facing = (byte)this.arg2;
        }

        if (this.agent.state == 6)
        {
            return true;
        }
        return false;
    }

    /**
     * Completion is whatever pushStep reports for this tick's elapsed.
     */
    private boolean pushBox()
    {
        return this.agent.pushStep(this.elapsed);
    }

    private boolean agentWaitIdle()
    {
        if (this.agent.state == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Finishes in one call: state 25 is assigned directly instead of through setState, and arg1
     * indexes layer 15 for the door, which becomes targetDoor and gets state 0. The hero is placed
     * at the door's x, one unit above the floor found within 200 units below the door's y, faces
     * arg2, and the camera follows.
     */
    private boolean exitDoor()
    {
        this.agent.state = 25;

        final WaitState door = (WaitState)Game.tileMap.layers[15][this.arg1];
        this.agent.targetDoor = door;

        door.state = 0;
        final Ground platform = Game.tileMap.findFloorBetween(door.posX, door.posY, door.posY + 200, false);

        agent.posX = door.posX;
        agent.posY = platform.y - 1;
        agent.facing = (byte)this.arg2;

        Game.camera.follow(agent, true);
        return true;
    }

    /**
     * Moves the hero to (arg1, arg2), enters state arg3 and makes the tile map's camera follow.
     */
    private boolean teleport()
    {
        this.agent.posX = this.arg1;
        this.agent.posY = this.arg2;
        this.agent.setState(this.arg3);
        Game.tileMap.camera.follow(this.agent, true);
        return true;
    }

    /**
     * Only arg1 1 sets outdoors; every other value clears it.
     */
    private boolean setOutdoors()
    {
        this.agent.outdoors = this.arg1 == 1;
        return true;
    }

    private static boolean resetLevel()
    {
        Game.tileMap.enter(true);
        return true;
    }

    /**
     * Counts calls, not time: counter is 0 on the first tick and rises by 1 on each later call, so
     * the step ends on the 21st call, when counter reaches 20.
     */
    private boolean startCutscene()
    {
        this.counter = this.elapsed != 0L ? this.counter + 1 : 0;
        if (this.counter >= 20)
        {
            return true;
        }

        return false;
    }

    /**
     * Plays animation arg1, advanced by elapsed, until it finishes.
     */
    private boolean agentPlayAnim()
    {
        this.agent.animate(this.arg1, this.elapsed);
        if (this.agent.isFinished())
        {
            return true;
        }
        return false;
    }

    private boolean agentSetAnim()
    {
        this.agent.setAnim(this.arg1);
        return true;
    }

    private boolean agentEnterState()
    {
        this.agent.setState(this.arg1);
        this.agent.facing = (byte)this.arg2;
        return true;
    }

    /**
     * The first tick only queues action (arg1, arg2) and returns false, so the step takes at least
     * two calls even if the state is already arg1; afterwards it ends when the state equals arg1.
     */
    private boolean agentTransition()
    {
        if (this.elapsed == 0L)
        {
            this.agent.queueAction(this.arg1, this.arg2);
            return false;
        }

        if (this.agent.state == this.arg1)
        {
            return true;
        }
        return false;
    }

    /**
     * arg1 indexes layer 11; the sprite plays animation 13 until finished, then is set to
     * animation 12.
     */
    private boolean grassMove()
    {
        final AnimatedSprite bush = (AnimatedSprite)Game.tileMap.layers[11][this.arg1];
        bush.animate(13, this.elapsed);
        if (bush.isFinished())
        {
            bush.setAnim(12);
            return true;
        }
        return false;
    }

    /**
     * Spawns an effect from arg1 and arg2 on the first tick, then waits until the tile map's
     * effectSprite has state 0.
     */
    private boolean birdFly()
    {
        if (this.elapsed == 0L)
        {
            Game.tileMap.spawnEffect(this.arg1, this.arg2, 3, (byte)0);
        }

        final AnimatedSprite bird = Game.tileMap.effectSprite;
        if (bird.state == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Done when walkTowards reports arrival at (arg1, arg2); until then animation 31 plays.
     */
    private boolean agentParachuteAt()
    {
        final int x = this.arg1;
        final int y = this.arg2;

        if (this.agent.walkTowards(x, y))
        {
            return true;
        }
        this.agent.animate(31, this.elapsed);
        return false;
    }

    private boolean agentParachuteTo()
    {
        final Camera camera = Game.camera;

        if (this.elapsed == 0L)
        {
            // Aims at screen x 40. With posX 300 and camera x 200, offset is 60 and targetDx is
            // -60.
            int offset = this.agent.posX - 40 - camera.x;

            this.agent.moveCountX = this.agent.targetDx = -offset;
            this.agent.stepX = 0;

            // The vertical aim is Game.viewHeight - 18, corrected by the camera's y.
            offset = this.agent.posY - (Game.viewHeight - 18);

            this.agent.moveCountY = this.agent.targetDy = -(offset - camera.y);
        }

        // On arrival the hero enters state 30, targetDy is recomputed from the current y with the
        // same formula, moveCountY restarts at 0, and stepY is -1 when targetDy is positive,
        // otherwise 1.
        if (this.agent.walkTowards(this.arg1, this.arg2))
        {
            this.agent.setState(30);

            int offset = this.agent.posY - (Game.viewHeight - 18);
            this.agent.targetDy = -(offset - camera.y);
            this.agent.moveCountY = 0;
            this.agent.stepY = this.agent.targetDy > 0 ? -1 : 1;
            return true;
        }
        this.agent.animate(31, this.elapsed);
        return false;
    }

    /**
     * Plays animation 32; when it finishes, the horizontal aim at screen x 40 is recomputed with a
     * step of 3 against the sign of targetDx, and state 0 is set. With posX 300 and camera x 200,
     * targetDx is -60 and stepX 3.
     */
    private boolean agentExitParachute()
    {
        final Camera camera = Game.camera;
        this.agent.animate(32, this.elapsed);
        if (this.agent.isFinished())
        {
            final int offset = this.agent.posX - 40 - camera.x;
            this.agent.targetDx = -offset;
            this.agent.moveCountX = 0;
            this.agent.stepX = this.agent.targetDx > 0 ? -3 : 3;
            this.agent.setState(0);
            return true;
        }
        return false;
    }

    /**
     * Sets ammo slot 2 to arg1.
     */
    private boolean setSniperAmmo()
    {
        this.agent.ammo[2] = this.arg1;
        Game.tileMap.hudDirty = true;
        return true;
    }

    /**
     * Same as agentWalkTo but with state 4 and animation 11 advanced every tick; it ends early on
     * a y change or state 11, with no check for state 17.
     */
    private boolean agentCrawlTo()
    {
        final int targetX = this.arg1;

        if (this.elapsed == 0L)
        {
            this.agentStartY = this.agent.posY;

            this.agent.facing = this.agent.posX < targetX ? (byte)0 : (byte)1;
            this.agent.setState(4);
        }
        this.agent.animate(11, this.elapsed);
        if (this.agent.posY != this.agentStartY)
        {
            return true;
        }
        if (this.agent.state == 11)
        {
            return true;
        }

        if (this.agent.facing == 0)
        {
            if (this.agent.posX >= targetX)
            {
                this.agent.posX = targetX;
                this.agent.setState(0);
                return true;
            }
        }
        else if (this.agent.posX <= targetX)
        {
            this.agent.posX = targetX;
            this.agent.setState(0);
            return true;
        }
        return false;
    }

    /**
     * tryClimbLedge runs on the first tick; done when the state is 0, which can be that same tick.
     */
    private boolean agentTryToJump()
    {
        if (this.elapsed == 0L)
        {
            this.agent.tryClimbLedge();
        }

        if (this.agent.state == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Same pattern as agentTryToJump, with tryPullSwitch.
     */
    private boolean pullLever()
    {
        if (this.elapsed == 0L)
        {
            this.agent.tryPullSwitch();
        }

        if (this.agent.state == 0)
        {
            return true;
        }

        return false;
    }

    private boolean spawnExplosion()
    {
        Game.tileMap.addEffect(this.arg1, this.arg2);
        return true;
    }

    /**
     * Literals carry no sign, so the arguments are biased by 100: arg1 130 gives moveCountX 30 and
     * stepX 3, arg1 70 gives -30 and -3, and arg1 105 gives 5 with stepX 0, since the division
     * truncates.
     */
    private boolean cameraSetOffset()
    {
        this.agent.moveCountX = this.arg1 - 100;
        this.agent.moveCountY = this.arg2 - 100;

        this.agent.stepX = (this.arg1 - 100) / 10;
        this.agent.stepY = (this.arg2 - 100) / 10;
        return true;
    }

    /**
     * On the first tick this freezes the camera, turns off collision and the ground check, records
     * the current y as groundY and assigns state 3 directly; done once the state is 11.
     */
    private boolean agentJumpNoCol()
    {
        if (this.elapsed == 0L)
        {
            Game.camera.frozen = true;
            this.agent.checkCollision = false;
            this.agent.groundY = this.agent.posY;
            this.agent.skipGroundCheck = true;
            this.agent.state = 3;
        }

        if (this.agent.state == 11)
        {
            return true;
        }
        return false;
    }

    /**
     * Only arg1 1 sets state 21 and finishes; any other value returns false on every call, holding
     * the script on this step.
     */
    private boolean agentEndLevel()
    {
        if (this.arg1 == 1)
        {
            this.agent.state = 21;
            return true;
        }
        return false;
    }

    private static boolean fadeToWhite()
    {
        return true; 
    }

    /**
     * arg1 indexes layer 7; the trigger there gets state 2.
     */
    private boolean deactivateScriptTrigger()
    {
        final Trigger trigger = (Trigger)Game.tileMap.layers[7][this.arg1];
        trigger.state = 2;
        return true;
    }

    /**
     * Only the facing changes, to arg1.
     */
    private boolean agentSetTransform()
    {
        this.agent.facing = (byte)this.arg1;
        return true;
    }

    public TileMap map;
    /**
     * The hero, set by bindGame; handlers use it without a null check.
     */
    public Player2 agent;
    /**
     * Script variables written by setvar, indexed by a flag name's id from 0 to 8 or by a literal
     * below 16.
     */
    public int[] flags = new int[NFLAGS];
    
    /**
     * Entries used so far, index 0 included; run and jumpToLabel treat indexes at or above it as
     * out of range.
     */
    public int entryCount;
    /**
     * Allocated by init; loading only overwrites the fields of these objects.
     */
    public ScriptEntry[] entries = new ScriptEntry[NENTRIES];
    
    /**
     * pc is the running entry (0 when idle), returnPc is where ret goes, and restartPc is the
     * label start that restart goes to.
     */
    public int pc, returnPc, restartPc;
    
    /**
     * lastTime is the previous run call's time (-1 before the first); elapsed is this tick's
     * delta, 0 on a step's first tick.
     */
    public long lastTime, elapsed;
    /**
     * Arguments of the current step, copied from its entry before dispatch.
     */
    public int arg1, arg2, arg3;
    /**
     * First entry index of each label, filled by loadScript.
     */
    public int[] labelPos = new int[NLABELS];
    
    /**
     * -1 between steps; otherwise the time accumulated on the current step since its first tick.
     */
    public int waitTime;

    /**
     * Tokenizer takes Game.scriptRunner's buffer as its token array and writes each token into it
     * with a '\0' terminator.
     */
    public char[] buffer;

    public int nameCount;
    /**
     * Parallel with nameIds and searched in order by lookupName; plain names and command names
     * share it.
     */
    public char[][] names = new char[NAMES][];
    public short[] nameIds = new short[NAMES];
    
    /**
     * Indexed by command id, giving the opcode run dispatches on; unregistered slots stay 0.
     */
    public int[] commandOpcodes = new int[NAMES];
    /**
     * counter is startCutscene's call count.
     */
    public int commandCount, counter;
    /**
     * agentStartY is the y saved on the first tick of a walk or crawl; labelIndex holds the label
     * last started.
     */
    public int labelIndex, agentStartY;

    /**
     * names holds plain names and commands together (61 after init) within NAMES. commandOpcodes is
     * indexed by command id.
     */
    private static final int NFLAGS = 16, NENTRIES = 256, NLABELS = 32, NBUFFER = 256, NAMES = 128;
};
