/*
 * Runs one screen of a seat-based card game: it sets up seats and teams, deals or restores hands,
 * advances turns, drives a per-frame state machine and draws cards, a sliding banner and markers
 * from sprite sheets. setupPlayers fixes the seat count and team flags, and setupRound then either
 * replays placements or fills each seat's hand from the owner row of cardRules. updateState
 * dispatches on state each frame; in state 2 it walks through pending waits, passes, opening and
 * closing moves before letting the current seat update. nextTurn decides whether currentPlayer
 * moves on, using the newest history entry and checkSpecialPlay. Drawing goes through drawTile,
 * which uses renderer.drawPart, or through drawSprite and drawMarker, which use drawFrame; all of
 * them read per-frame rectangles from frameLayout or frameMetrics.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {

    final int screenHeight = getHeight();
    int dragOffsetY;
    byte cardType;
    static boolean showBanner;
    final int screenWidth = getWidth();
    /**
     * Numeric mode read by updateState: 2 is active play, 4 runs updateAnimation, 5 waits for seat
     * 0 to be shown, 6 runs the end-of-round countdown, 7 is a short wait, and 20 is set only
     * while the blink loop runs.
     */
    short state;
    int fadeDirection;
    byte lastPlace;
    short bannerOffset;
    boolean init;
    boolean syncPending;
    byte waitDelay;
    static boolean alphaEffects = true;
    boolean focused;
    /**
     * Frame table with the same row layout as frameLayout, used by drawMarker with the cardBack
     * image.
     */
    short[][] frameMetrics;
    boolean running;
    boolean waitingForCard;
    /**
     * Per-frame table indexed [row][frame]: rows 0 and 1 are the frame's position in the sheet,
     * rows 2 and 3 its width and height, and rows 4 and 5 the offset from the draw origin, as
     * drawFrame reads them.
     */
    short[][] frameLayout;
    boolean connected;
    String[][] numbers;
    boolean loaded2;
    boolean cardHovered;
    /**
     * Seat whose turn opens the round, or -1 when none is pending; setupRound sets it and
     * updateState handles it once, then resets it to -1.
     */
    byte openingPlayer;
    byte cardToMove;
    boolean passPending;
    boolean closeDialogOpen;
    /**
     * Number of extra frames for which updateState keeps setting init; it counts down once per
     * update.
     */
    byte repaintFrames;
    boolean fastMode;
    byte repeatTurns;
    boolean holdRes;
    byte chosenSuit;
    boolean firstTurn;
    boolean clearMoves;
    boolean scored;
    boolean disableAll;
    byte textPage;
    byte waitFrames;
    byte lastIcon;
    boolean animating;
    /**
     * Seat order for up to four seats; with two players, entry 1 holds the random partner, 1 or 2,
     * which decides the active team.
     */
    byte[] cardOrder;
    Graphics bufferGraphics;
    /**
     * -1 when no closing move is in progress; 0 to 4 makes updateState call autoMove, and any
     * value below -50 starts the blink-and-wait sequence.
     */
    byte closingPlayer;
    byte baseLevel;
    byte roundIndex;
    byte selectedDifficulty;
    byte playerOption;
    short cardHeight;
    byte iconHits;
    Image cardBack;
    Image spriteImg;
    static short[] achievementCoords = null;
    byte margin;
    int pendingKey;
    byte teamOneScore;
    boolean teamOneActive;
    byte teamTwoScore;
    boolean teamTwoActive;
    /**
     * Byte tables indexed [row][card number] for cards 1 to 36: row 0 holds the owning seat plus
     * one, or 0 when the card is free; rows 1 to 3 are per-card flags tested in updateState and
     * nextTurn; rows 7 and 8 pick the rank and suit frames.
     */
    byte[][] cardRules;
    boolean switchToOtherScreen;
    CardSprite[] cardSprites;
    TextRenderer font;
    MenuItem[] players;
    byte freeCards;
    byte playerCount;
    byte moveTimer;
    boolean specialPlayPending;
    /**
     * Placed card numbers in order, with the newest entry last; null until the first placement,
     * and most of the play logic returns early while it is null.
     */
    byte[] history;
    byte activeTeam;
    Renderer renderer;
    boolean dealt;
    short[][] scores;
    byte[][] scoreMarks;
    boolean cardPlayed;
    static byte[][] playerStats;
    short[][] cardStack;
    boolean waiting;
    byte currentPlayer;
    String[] messages;
    byte partner;
    long frameStart;
    long currentTime;
    short sleepDelay;
    byte hitBottomRight;
    Image[] bannerImages;
    byte extraSeat;
    byte animPhase;
    short cardWidth;
    short deckY;

    /**
     * With clearMoves and an opening seat, replays placements by scanning card numbers from
     * cardToMove and dealing each card to the seat that owns it. With clearMoves and no opening
     * seat, it rebuilds every hand from the owner row and counts the free cards. Without
     * clearMoves, it only advances the turn and records the seat reached.
     */
    private void setupRound() {
    	
    		if (clearMoves) {
    			if (openingPlayer > -1) {
    				// 37 slots so card numbers 1 to 36 can be used directly as indexes; true marks
    				// a card not yet replayed.
    				boolean cardsInPlay[] = new boolean[37];
    				for (byte x = 0; x < cardsInPlay.length; x++) {
    					cardsInPlay[x] = true;
    				}
    				
    				byte card = cardToMove;
    				cardStack = null;
    				byte idlePasses = 0;
    				
    				// The player after openingPlayer takes the first placement, wrapping to
    				// seat 0 past the last unit.
    				currentPlayer = (byte)(openingPlayer + 1 < players.length? openingPlayer + 1: 0);
    				while (true) {
    					// A card is dealt only while unplaced and owned by the current seat;
    					// nextTurn then moves the seat, so the scan goes on to look for that
    					// seat's cards, and idlePasses restarts because progress was made.
    					if (cardsInPlay[card] && cardRules[0][card] == currentPlayer + 1) {
    						cardsInPlay[card] = false;	 
    						dealCard(true, card, currentPlayer);
    		    			
    		    			nextTurn();
    		    			idlePasses = 0;
    					}
    					
    					card++;
    					if (card == cardsInPlay.length) {
    						// The wrap goes to 1 rather than 0 because index 0 holds no card;
    						// drawTile and drawSprite draw nothing for card 0.
    						card = 1;
    						idlePasses++;
    					}
    					
    					// idlePasses counts full passes with no card placed; after more than five such
    					// passes the loop stops, so it always ends even when no card matches.
    					if (idlePasses > 5) {
    						break;
    					}
    				}    				    				
    			} else {
    			// One buffer is reused for every seat; it can hold all 36 cards, and unused slots
    			// stay 0.
    			byte hand[] = new byte[36];
        		
        		for (byte o = 0; o < players.length; o++) {
        			byte j = 0;
        			
        			// Clearing is needed because the buffer still holds the previous seat's cards.
        			for (byte m = 0; m < hand.length; m++) {
        				hand[m] = 0;
        			}
        			
        			// k rises from 1, so each hand is stored in ascending card-number order from
        			// the front. For example, a seat owning cards 3 and 17 gets 3, 17, then zeros.
        			for (byte k = 1; k < cardRules[0].length; k++) {
        				if (cardRules[0][k] == o + 1) {
    	    				hand[j] = k;
    	    				j++;    	    				
    	    			}
        			}
            		
            		players[o].setCards(hand);
        		}
        		if (state == 4) {
        			readSaveData((byte)3);
        		}        
        		freeCards = 0;
        		// A card with owner 0 belongs to no seat; freeCards is later compared with 1 in
        		// updateState to decide when seat 0 is marked dirty.
        		for (byte x = 1; x < 37; x++) {
        			if (cardRules[0][x] == 0) {
        				freeCards ++;
        			}
        		}
    		}
    		}
    		
    		if (!clearMoves) {
				// Advances the turn once per unit beyond the first, so with 4 players nextTurn runs
				// 3 times.
				for (byte o = 1; o < players.length; o++) {
					nextTurn();
				}
				
				// updateState's opening branch later activates this seat, calls chooseCard and
				// then clears openingPlayer.
				openingPlayer = currentPlayer;
				if (firstTurn) {
					textPage = 1;
					buildHint((byte)10);
				}
				return;
			}
        
    }
    
    /**
     * A new game, without clearMoves, fixes the seat count, partner and team flags and zeroes the
     * scores. A restore, with clearMoves, reads saved data instead and then derives the team flags
     * from playerCount and cardOrder as they stand. Both paths finish by loading the card-back
     * sheet used by drawMarker.
     */
    private void setupPlayers() {
    	// activeTeam stays -1 unless the two-player case below picks team 1 or 2.
    	activeTeam = -1;
    	cardOrder = new byte[4];
    	
    	if (!clearMoves) {
    		for (byte x = 0; x < 4; x++) {
    			cardOrder[x] = x;
    		}
    		
    		baseLevel = selectedDifficulty;
    		scores = new short[4][4];
    		scoreMarks = new byte[4][4];
    		dealt = false;
    		
    		if (!clearMoves) {
    			// playerOption adds two seats, capped at four: option 1 gives 3 seats with
    			// extraSeat 0, and option 3 gives 5, which becomes 4 with extraSeat 1.
    			playerCount = (byte)(playerOption + 2);
    			if (playerCount > 4) {
    				if (!clearMoves) {
    					extraSeat = 1;
    				}
    				playerCount--;
    			} else if (!clearMoves) {
    				extraSeat = 0;
    			}
    		}
    		
    		if (playerCount == 2) {
    			// nextRandomByte(100) below 50 gives partner 1, otherwise 2, so each team is
    			// picked about half the time.
    			partner = (byte)(nextRandomByte((byte)100) < 50? 1: 2);
    			cardOrder[1] = partner;
    		}
    		
    		roundIndex = 0;
    		
    		if (playerCount == 3) {
    			teamOneActive = true;
    			teamTwoActive = true;
    		} else if (playerCount == 2) {
    			if (cardOrder[1] == 1) {
    				teamOneActive = true;
    				activeTeam = 1;
    			}
    			if (cardOrder[1] == 2) {
    				teamTwoActive = true;
    				activeTeam = 2;
    			}
    		}
    		
    		teamOneScore = 0;
    		teamTwoScore = 0;
    		currentPlayer = 0;
    	} else {
    		dealt = false;
    		readSaveData((byte)1);
    		
    		if (playerCount == 3) {
    			teamOneActive = true;
    			teamTwoActive = true;
    		} else if (playerCount == 2) {
    			if (cardOrder[1] == 1) {
    				teamOneActive = true;
    				activeTeam = 1;
    			}
    			if (cardOrder[1] == 2) {
    				teamTwoActive = true;
    				activeTeam = 2;
    			}
    		}
    	}
    	
    	try {
    		// If loading fails, the exception is ignored and cardBack keeps its previous value.
    		cardBack = ImageLoader.load("/c0.png");
    	} catch (Exception e) {}
    }
	
    /**
     * Does nothing unless hasKey is true. Otherwise it sleeps in 8 ms steps to fill the rest of a
     * frame budget measured from frameStart to currentTime, and stops early once pendingKey is 0.
     */
    private final void pause(boolean hasKey, long mode) {    
    	if (hasKey) {
    		final long INTERVAL = 8;
        	// The budget is 100 ms when mode is 0 and 77 ms otherwise; in state 2 the first call adds
        	// 100 ms once and sets disableAll, and later calls cut the budget to 10 ms.
        	long end = mode == 0?100:77;    		
        	
        	if (state == 2) {
        		if (!disableAll) {
        			end += 100;
        			disableAll = true;
        		} else {
        			end = 10;
        		}
        		
        	}
        	
        	if (currentTime - frameStart < end) {
		    	try {
		    		// Shifting right by 3 divides the remaining time by the 8 ms interval. For
		    		// example, a 100 ms budget with 36 ms elapsed leaves 64 ms, which gives 8
		    		// sleeps.
		    		final long steps = (end - (currentTime - frameStart)) >> 3;
		    		
		    		for (int x = 0; x < steps; x++) {
		    			Thread.sleep(INTERVAL);   
		    			if (pendingKey == 0)
		    				break;  
					}	
				} catch (Exception e) {}
        	}            	
    	}
    }    
    
    /**
     * Returns true if any card sprite slot is non-null; a null array counts as empty. updateState
     * uses it to hold play logic while sprites remain.
     */
    private boolean hasPieces() {
    	boolean found = false;
		if (cardSprites == null) {
			return false;
		}
		
		for (byte x = 0; x < cardSprites.length; x++ ) {
			if (cardSprites[x] != null) {
				found = true;
				break;
			}
		}
		return found;
	}
     
    private void updateState() {
    	// In state 4 with fastMode on and animPhase past 1, snapshot 2 is written and screen "st0"
    	// is opened before anything else runs this frame.
    	if (state == 4 && fastMode && animPhase > 1) {
			writeSnapshot((byte)2);
			openScreen("st0");	
			fastMode = false;
			return;			
		}
    	
    	if (state == 5) {
	    	// Round scoring waits until seat 0 is shown, then pauses for seven times sleepDelay
	    	// before finishRound.
	    	if (players[0].shown) {
	    		try {
					Thread.sleep(sleepDelay * 7);
				} catch (Exception e) {}
	    		
				scored = true; 
				finishRound();
	    	}
    	} else if (state == 2) {
    		if (history == null) {
    			return;
    		}
    		
    		// Play logic runs only while no close dialog is open and chosenSuit is 0.
    		if (!closeDialogOpen) {
    			if (chosenSuit == 0) {
        			if (repaintFrames > 0) {
        				repaintFrames --;
        				init = true;
        			} else {
        				// Resets a negative count to 0 so the countdown never goes below zero.
        				repaintFrames = 0;
        			}
        			
        			if (fastMode) {
        				if (closingPlayer == -1) {
            				fastMode = false;
            				stopRumble();
            			}
        			}
        			
        			if (closingPlayer < -50) {
        				pulseVibration();
        				final short previousState = state;
        				state = 20;
        				// Each pass swaps state between the saved state and 20 and renders through
        				// frameDelay, so the screen alternates once every 500 ms.
        				boolean blinkOn = true;
        				
        				// Blink until at least a second has passed and key 5 is pressed
        				for (long timer = 0; timer <= 1000 || pendingKey != Canvas.KEY_NUM5; timer += 500) {
        					if (blinkOn) {
        						state = previousState;
        					} else {
        						state = 20;
        					}
        					
        					blinkOn = !blinkOn;
        					frameDelay();    						
        					
        					try {
								Thread.sleep(500);
							} catch (Exception e) {}
        				}
        				
        				// The saved state is restored before moving to 6, so the last blink frame
        				// does not leave state at 20.
        				state = previousState;
        				
        				pendingKey = 0;
        				// Adding 100 lifts closingPlayer from below -50 back to at least 50, so this
        				// branch does not run again on the next update.
        				closingPlayer += 100;
        				// State 6 then runs updateCounters and tickTimers once through
        				// repeatTurns, and returns each update while waitFrames is above 0.
        				state = 6;
        				repeatTurns = 1;
        				waitFrames = 20;    					
						waitDelay = 0;
						if (connected) {
							syncPending = true;
							Sound.reset();
							Sound.mode = 7L;
						}
        			} else {
        				// No turn logic runs while any card sprite is still present.
        				if (hasPieces()) {
        					return;
        				}
        				
        				// When seat 0 is waiting for a card, none has been played and no message
        				// is shown, updateState2 runs for seat 0. With no free cards or in state
        				// 4, the seat is also marked dirty.
        				if (waitingForCard && !cardPlayed && messages == null) {
        					waitingForCard = false;
        					if (currentPlayer == 0) {
        						players[0].refresh();
        						if (players[0].enabled) {
        							updateState2();	
        							
            						if (freeCards < 1 || state == 4) {
            							players[0].dirty = true;
            						}
        						}        						
        						return;
        					}
        				}
        					        				
        				if (passPending) {
        					passPending = false; 
        					if (currentPlayer == 0) {
        						players[0].refresh();
        						if (players[0].enabled) {        		
        							handleCancel();
        						}
        						return;
        					}
        				}
        				
        				// Consumes the opening seat set by setupRound: the seat is activated and
        				// chooseCard is called once, then openingPlayer is cleared so this branch
        				// does not repeat.
        				if (openingPlayer > -1) {
        					players[currentPlayer].dirty = true;
        					players[currentPlayer].activate();
        					
        					chooseCard(players[0].code);
        					
        					if (currentPlayer == 0) {
        						players[0].refresh();
        						if (currentPlayer == 0 && players[0].enabled) {
        							handleCancel();
        						}
        					}
        					
        					openingPlayer = -1; 
        					return;
        				}
        					
        				// During a closing move, seat 0 is enabled; below 5, autoMove also runs.
        				// runTurn is skipped if that switched the screen to state 4.
        				if (closingPlayer > -1) {
        					players[0].enabled = true;
        					if (closingPlayer < 5) {
        						autoMove();
        						moveTimer = 0;
        					}
        					
        					if (state == 4) {
        						return;
        					}
        					
        					runTurn();
        				}

        				if (specialPlayPending && closingPlayer == -1) {
        					// Because specialPlayPending is still true here, nextTurn skips
        					// checkSpecialPlay and advances the seat; the flag is cleared
        					// afterwards.
        					nextTurn(); 
        					specialPlayPending = false;
        				}
        				
        				if (!players[currentPlayer].dirty && closingPlayer == -1) {
        					try {
        						// Pacing: 10 ms on seat 0's turn and sleepDelay ms for other
        						// seats. switchToOtherScreen, set by nextTurn when the seat
        						// advances, then triggers autoMove.
        						Thread.sleep(currentPlayer == 0? 10: sleepDelay);
        					} catch (Exception e) {}
        					
        					if (switchToOtherScreen) {
        						autoMove();
        						moveTimer = 0;
        					}
        					
        					if (state == 4) {
        						return;
        					}
        				}
        				        				
        				if (waitingForCard && currentPlayer == 0) {
        					// When the newest card has row 1 flag set and no message is showing,
        					// hint 1 is shown and seat 0 keeps waiting; otherwise the wait ends
        					// and updateState2 runs.
        					if (messages == null && cardRules[1][valueAt((byte)0)] == 1) {
        						textPage = 1;
        						buildHint((byte)1);
        						return;
        					} else {
        						waitingForCard = false;
        	        					
	        					if (currentPlayer == 0) {
	        						players[0].refresh();
	        						if (players[0].enabled) {	        							
		        						updateState2();
	        						}
	        					}
	        				
		        				if (currentPlayer == 0) {
		        					return;
		        				}
        					}
        				}
        				
        				if (passPending && currentPlayer == 0) {
        					passPending = false; 
        					players[0].refresh();
    						if (players[0].enabled) {        		
    							handleCancel();
    						}
    						
    						return;
        				}
	        				
	    				// Last step: the current seat's own update runs only when nothing is
	    				// closing, pending or still animating.
	    				if (closingPlayer == -1 && chosenSuit == 0 && !closeDialogOpen) {
	    					if (hasPieces()) {
	    						return;
	    					}
	
	    					players[currentPlayer].update();
	            			if (state == 4) {
	            				return;
	            			}
	    				}
    				}
    			} 
    		}
    	} else if (state == 4) {
    		updateAnimation();
    	} else if (state == 6) {
    		if (repeatTurns > 0) {
    			repeatTurns --;
    			updateCounters();
    			tickTimers();
    		}
    		
    		if (waitFrames > 0) {
    			return;
    		}

    		// endRound runs once waitFrames is 0, and the screen moves to state 3.
    		endRound();
    		state = 3;
    	} else if (state == 7) {
    		// State 7 sleeps once for 100 ms, then clears waiting so later updates pass straight
    		// through.
    		if (waiting) {
    			try {
					Thread.sleep(100);
				} catch (Exception e) {}
    			waiting = false;
    		}
    	}
    }

    /**
     * Returns 0 when there is no history. For example, with history 5, 12, 30, back 0 gives 30 and
     * back 2 gives 5.
     */
    public final byte valueAt(byte back) {
    	if (history == null) {
    		return 0;
    	}

    	// back counts entries back from the newest one; 0 is the last placement, and back must be
    	// smaller than the history length.
    	return history[history.length - 1 - back];
    }
    
    /**
     * Allocates the static tables only on first use, so later calls keep whatever values they
     * hold.
     */
    private static void initTables() {
    	if (achievementCoords == null) {
    		achievementCoords = new short[4];
    	}
    	
    	if (playerStats == null) {
    		playerStats = new byte[4][6];
    	}
    }
 
    /**
     * When the newest card has row 3 flag 1, the seat does not change. Otherwise a first detected
     * special play only sets specialPlayPending and keeps the seat, and any other case moves to
     * the next seat. Afterwards it resets the new seat's hover and dirty flags and, for seat 0,
     * chooses between hint 0 and hint 1 and between enabling input and calling markRedraw.
     */
    public final void nextTurn() {
    	final byte originalPlayer = currentPlayer;
    	
    	// A null history always takes the path that can advance the seat.
    	if (history == null || cardRules[3][history[history.length - 1]] != 1) {
	    	if (!specialPlayPending && checkSpecialPlay()) {
	    		specialPlayPending = true;
	    	} else {
	    		currentPlayer ++;
		        
		        // Before players exist the seat count comes from playerCount; the index wraps to 0
		        // after the last seat.
		        if (currentPlayer >= (players == null? playerCount: players.length)) {
		        	currentPlayer = 0;
		        }
	    		
	    		switchToOtherScreen = true;
	    	}
    	}
    	
    	if (players != null) {
    		players[currentPlayer].hover = 0;
	        players[currentPlayer].dirty = false;
	        
	        if (currentPlayer == 0) {
	        	players[0].refresh();
	        }
	        
	        if (firstTurn && currentPlayer == 0 && openingPlayer == -1 && chosenSuit == 0 && !closeDialogOpen) {
	        	if (originalPlayer != currentPlayer) {				        	
		        	textPage = 1;
					buildHint((byte)0);
	        	} else {
					textPage = 1;
					buildHint((byte)1);
	        	}
	        }
    	
		    // Seat 0 keeps the turn: a chosen suit or open close dialog simply re-enables input.
		    if (currentPlayer == 0 && originalPlayer == currentPlayer && closingPlayer == -1) {
		    	if (chosenSuit > 0 || closeDialogOpen) {
		    		players[0].enabled = true;
		    		return;
		    	}
		    	
		    	if (cardRules[3][history[history.length - 1]] == 1) {		    	
			    	players[0].refresh();
					if (players[0].enabled) {
						// Returns on the first live sprite whose value matches the newest card;
						// markRedraw runs only when the scan reaches the last slot with no match.
						for (byte x = 0; x < cardSprites.length; x++) {
							if (cardSprites[x] != null && !cardSprites[x].removed
									&& matchesCard(history[history.length - 1], cardSprites[x].value)) { 
								return;
							}
							
							if (x == cardSprites.length - 1) {
								markRedraw();
							}
						}
					}
		    	}
		    } else if (currentPlayer == 0 && originalPlayer != currentPlayer && openingPlayer == -1 && closingPlayer == -1) {    	    	
    			players[0].refresh();

				// After a turn passes to seat 0, input is enabled directly only when moveTimer is
				// positive, a card was played and the newest card has row 2 flag 1; otherwise
				// markRedraw runs if seat 0 is enabled.
				if (moveTimer <= 0 || !cardPlayed || cardRules[2][history[history.length - 1]] != 1) {
    				players[0].refresh();
    				
    				if (players[0].enabled) {
    					markRedraw();
    				}            					
    			} else {
		    		players[0].enabled = true;
    			}    				
    		}
    	}
    }
   
    /**
     * Draws nothing while the static showBanner flag is off. The banner is centred vertically, or
     * raised above the menu when it would overlap it.
     */
    private void drawBanner(Graphics g) {
    	if (!showBanner) {
    		return;
    	}

		int bannerHeight = Math.max(bannerImages != null && bannerImages[0] != null ? bannerImages[0].getHeight() : 0, Banner.height);
    	int bannerY = screenHeight >> 1;
    	int menuHeight = MenuItem.getMenuHeight();
    	// Keeps the banner above the menu area at deckY, leaving room for the slide step.
    	if (bannerY + (bannerHeight >> 1) + margin * 2 >= deckY - menuHeight) {
    		// For example, with deckY 200, menuHeight 40, bannerHeight 60 and margin 4, the centre
    		// 140 plus 30 plus 8 reaches 160 or more, so bannerY becomes 200 - 40 - 60 - 8 = 92.
    		bannerY = deckY - menuHeight - ((bannerHeight >> 1) * 2) - (margin * 2);
    	}
    	 	    	
    	if (bannerImages != null && bannerImages[0] != null) {
		    g.setClip(0, 0, screenWidth, screenHeight);
		    
		    // The banner slides in from the right edge by margin each frame until it is fully
		    // in view, then stays at its full width.
		    if (bannerOffset < bannerImages[0].getWidth()) {
		    	bannerOffset += margin;   
		    	
		    	if (bannerOffset >= bannerImages[0].getWidth()) {
		    		bannerOffset = (short)bannerImages[0].getWidth();
		    	}  
		    		
		    	g.drawImage(bannerImages[0], screenWidth - bannerOffset, bannerY, Graphics.LEFT | Graphics.VCENTER);
		    	g.drawImage(bannerImages[0], screenWidth - bannerOffset, bannerY, Graphics.LEFT | Graphics.VCENTER);
			} 
		        	
			g.drawImage(bannerImages[0], screenWidth - bannerOffset, bannerY, Graphics.LEFT | Graphics.VCENTER);    	            	
    	}
		        	
    	// A square tap area, Banner.height wide, at the right edge around bannerY sets
    	// hitBottomRight; it is checked even when no banner image is loaded.
    	if (isTappedIn(screenWidth - Banner.height, bannerY - (Banner.height >> 1), Banner.height, Banner.height)) {
 			hitBottomRight = 1;
    	}
    }
    
    /**
     * Draws a card through renderer.drawPart, limited to the given clip rectangle. Cards above 40
     * are always face up, and card 0 draws nothing.
     */
    public final void drawTile(int clipTop, int clipBottom, int clipLeft, int clipRight, boolean faceUp, boolean highlight, int cardX, int cardY, int card, Graphics g) { 
    	int width = clipRight - clipLeft;
        int height = clipBottom - clipTop;
        boolean special = card > 40; 
        
        if (special) {
        	faceUp = true;
        }
        
        if (card == 0) {
			return;
		}
  
    	if (faceUp) {
        	byte suitFrame = 0;
        	byte rankFrame = 0;
        	
        	if (!special) {
        		// Row 8 values 1 to 4 map to suit frames 6, 4, 5 and 7; other values give 32. The
        		// rank frame is row 7 plus 7, plus 9 more when row 8 is above 2; both then get 24
        		// added. For example, row 8 = 3 and row 7 = 2 give frames 29 and 42.
        		suitFrame = (byte)(cardRules[8][card] == 1? 6: cardRules[8][card] == 2? 4: cardRules[8][card] == 3? 5:  cardRules[8][card] == 4? 7: 32);
        		rankFrame = (byte)(cardRules[7][card] + 7);
            	if (cardRules[8][card] > 2) {
            		rankFrame += 9;
            	}
        	} else {
        		// Cards 41 to 44 reuse the four suit frames and draw no rank.
        		switch (card) {
        		case 41: {
        			suitFrame = 6;
        			break;
        		}
        		case 42: {
        			suitFrame = 4;
        			break;
        		} 
        		case 43: {
        			suitFrame = 5;
        			break;
        		}
        		case 44: {
        			suitFrame = 7;
        			break;
        		} 
				}
			}
            
	    	suitFrame += 24;
	    	rankFrame += 24;
	
	    	// Frame 27 is the card face, drawn first so rank and suit frames sit on top of it.
	    	renderer.drawPart(27, cardX, cardY, frameLayout, spriteImg, 1, clipLeft, clipTop, width, height);
	        
	        if (!special) {
	        	//Number
	        	renderer.drawPart(rankFrame, cardX, cardY, frameLayout, spriteImg, 1, clipLeft, clipTop, width, height);
	        	// The second copy is inset from the bottom-right corner by the frame's size plus
	        	// twice its offset, mirroring the top-left copy.
	        	renderer.drawPart(rankFrame, cardX + cardWidth - frameLayout[2][rankFrame] - frameLayout[4][rankFrame] * 2, cardY + cardHeight - frameLayout[3][rankFrame] - frameLayout[5][rankFrame] * 2, frameLayout, spriteImg, 1, clipLeft, clipTop, width, height);
	        } else {
	        	//X
	        	g.setClip(0, 0, screenWidth, screenHeight);
	 	        // Both x marks take their corner offsets from frame 34's offset rows.
	 	        font.drawText(g, "x", cardX + frameLayout[4][34], cardY + frameLayout[5][34], Graphics.TOP | Graphics.LEFT);
	 	        font.drawText(g, "x", (short)(cardX + cardWidth - font.measureWidth("x") - frameLayout[4][34]), (short)(cardY + cardHeight - font.getLineHeight() - frameLayout[5][34]), Graphics.TOP | Graphics.LEFT);
	        }
	        
	        //Suit
	        renderer.drawPart(suitFrame, cardX, cardY + cardHeight - frameLayout[3][suitFrame] - frameLayout[5][suitFrame] * 2, frameLayout, spriteImg, 1, clipLeft, clipTop, width, height);
	        renderer.drawPart(suitFrame, cardX + cardWidth - frameLayout[2][suitFrame] - frameLayout[4][suitFrame] * 2, cardY, frameLayout, spriteImg, 1, clipLeft, clipTop, width, height);
	        
        } else {

        	// Face-down cards use frame 24 when highlighted and frame 25 otherwise.
        	if (highlight) { 
		        renderer.drawPart(24, cardX, cardY, frameLayout, spriteImg, 1, clipLeft, clipTop, width, height);
	        } else {
		        renderer.drawPart(25, cardX, cardY, frameLayout, spriteImg, 1, clipLeft, clipTop, width, height);
	        }	        
        }
	}
    
    
    /**
     * Same frame choice as drawTile, but each part goes through drawFrame with only a vertical
     * clip; -1 for clipTop or clipBottom means no bound.
     */
    public final void drawSprite(short clipTop, short clipBottom, boolean faceUp, boolean highlight, short cardX, short cardY, byte card, Graphics g) { 
        boolean special = card > 40; 
        
        if (special) {
        	faceUp = true;
        }
        
        if (card == 0) {
			return;
		}
  
    	if (faceUp) {
        	byte suitFrame = 0;
        	byte rankFrame = 0;
        	
        	if (!special) {
        		suitFrame = (byte)(cardRules[8][card] == 1? 6: cardRules[8][card] == 2? 4: cardRules[8][card] == 3? 5:  cardRules[8][card] == 4? 7: 32);
        		rankFrame = (byte)(cardRules[7][card] + 7);
            	if (cardRules[8][card] > 2) {
            		rankFrame += 9;
            	}
        	} else {
        		switch (card) {
        		case 41: {
        			suitFrame = 6;
        			break;
        		}
        		case 42: {
        			suitFrame = 4;
        			break;
        		} 
        		case 43: {
        			suitFrame = 5;
        			break;
        		}
        		case 44: {
        			suitFrame = 7;
        			break;
        		} 
				}
			}
            
	    	suitFrame += 24;
	    	rankFrame += 24;
	
	    	drawFrame(clipTop, clipBottom, cardX, cardY, (byte)27, spriteImg, frameLayout, g);
	        
	        if (!special) {
	        	//Number
	        	drawFrame(clipTop, clipBottom, cardX, cardY, rankFrame, spriteImg, frameLayout, g);
	        	drawFrame(clipTop, clipBottom, (short)(cardX + cardWidth - frameLayout[2][rankFrame] - frameLayout[4][rankFrame] * 2), (short)(cardY + cardHeight - frameLayout[3][rankFrame] - frameLayout[5][rankFrame] * 2), rankFrame, spriteImg, frameLayout, g);
	        } else {
	        	//X
	        	g.setClip(0, clipTop == -1 ? 0 : clipTop, screenWidth, (clipBottom == -1 ? screenHeight : clipBottom) - (clipTop == -1 ? 0 : clipTop));
	 	        font.drawText(g, "x", cardX + frameLayout[4][34], cardY + frameLayout[5][34], Graphics.TOP | Graphics.LEFT);
	 	        font.drawText(g, "x", (short)(cardX + cardWidth - font.measureWidth("x") - frameLayout[4][34]), (short)(cardY + cardHeight - font.getLineHeight() - frameLayout[5][34]), Graphics.TOP | Graphics.LEFT);
	        }
	        
	        //Suit
	        drawFrame(clipTop, clipBottom, cardX, (short)(cardY + cardHeight - frameLayout[3][suitFrame] - frameLayout[5][suitFrame] * 2), suitFrame, spriteImg, frameLayout, g);
	        drawFrame(clipTop, clipBottom, (short)(cardX + cardWidth - frameLayout[2][suitFrame] - frameLayout[4][suitFrame] * 2), cardY, suitFrame, spriteImg, frameLayout, g);
	        
        } else {

        	if (highlight) { 
		        drawFrame(clipTop, clipBottom, cardX, cardY, (byte)24, spriteImg, frameLayout, g);
	        } else {
		        drawFrame(clipTop, clipBottom, cardX, cardY, (byte)25, spriteImg, frameLayout, g);
	        }	        
        }
	}
    
    /**
     * Draws with no vertical clipping by passing -1 for both bounds.
     */
    public final void drawSpriteAt(boolean faceUp, boolean highlight, short cardX, short cardY, byte card, Graphics g) { 
    	drawSprite((short)-1, (short)-1, faceUp, highlight, cardX, cardY, card, g);
	}
    
    /**
     * Draws one frame by clipping to its rectangle and drawing the whole sheet shifted so that
     * only that frame falls inside the clip. Frames wholly off screen are skipped.
     */
    public final void drawFrame(short clipTop, final short clipBottom, short ox, short oy, byte frameNumber, Image image, short[][] frameLayout, Graphics g) {    	
    	short frameX = (short)(ox + frameLayout[4][frameNumber]); 
    	short frameY = (short)(oy + frameLayout[5][frameNumber]); 
    	
		//Don't draw if off screen.
    	if (frameX <= screenWidth &&
		frameY <= screenHeight &&
		frameX + frameLayout[2][frameNumber] >= 0 &&
		frameY + frameLayout[3][frameNumber] >= 0) {
    		
    		short clipY = frameY;
    		short height = frameLayout[3][frameNumber];
    		
    		// clipTop and clipBottom bound the visible rows; -1 turns off either bound, and a frame
    		// that starts below clipBottom is skipped entirely.
    		if (clipTop != -1 && clipY < clipTop) {
    			// For example, frameY 40, height 30 and clipTop 50 give clipY 50 and height 20.
    			height -= clipTop - clipY;
    			clipY = clipTop;
    		}

    		if (clipBottom != -1) {
    			if (clipY > clipBottom) {
    				return;
    			}
    			
				if (clipY + height > clipBottom) {
					// The height is trimmed so the clip ends at clipBottom; for example clipY 40, height
					// 30 and clipBottom 60 leave 20 rows.
					height -= (clipY + height) - clipBottom;
				}
			}

			// Setting the clip is required here, because the sheet itself is drawn at full size.
			g.setClip(frameX, clipY, frameLayout[2][frameNumber], height);
	        g.drawImage(image, frameX - frameLayout[0][frameNumber], frameY - frameLayout[1][frameNumber], Graphics.LEFT | Graphics.TOP);  	
		}
    }
    
    /**
     * Draws a frame with no vertical bounds.
     */
    public final void drawFrameAt(short x, short y, byte frameNumber, Image image, short[][] frameLayout, Graphics g) {    	
    	drawFrame((short)-1, (short)-1, x, y, frameNumber, image, frameLayout, g);
    }    
    
    /**
     * Marker frames come from cardBack and frameMetrics rather than the card sheet.
     */
    public final void drawMarker(byte step, byte indicator, short x, short y, Graphics g) {
    	byte frame = 0;

    		// Indicators 1 to 4 map step onto frames 0 to 11, either counting up or mirrored,
    		// as in 5 - step or 11 - step; any other indicator uses frame 0.
    		if (indicator == 1) {
    			frame = step;
    		}
    		if (indicator == 2) {
    			frame = (byte)(6 + step);
    		}
    		if (indicator == 3) {
    			frame = (byte)(5 - step);
    		}
    		if (indicator == 4) {
    			frame = (byte)(11 - step);
    		}
    		
    		// Frames outside 0 to 11 are skipped; for example, indicator 4 with step 2 draws frame
    		// 9, while indicator 2 with step 7 gives 13 and draws nothing.
    		if (frame <= 11 && frame >= 0) {
            	drawFrame((short)-1, (short)-1, x, y, frame, cardBack, frameMetrics, g);
            }
    }
}
