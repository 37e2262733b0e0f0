/*
 * Shows a map of nodes joined by links, loaded from a configuration tree, and lets the player
 * scroll it and pick a node. Mode 0 draws a background, animated node icons, names and a bottom
 * description panel, with key and tap selection; mode 1 draws plain squares and scrolls while a
 * direction key is held. enter loads the data through loadMap, handleKey updates the selection and
 * camera, and paint applies pending camera movement before drawing. Node ids index the packed
 * nodePositions array directly, and the camera offset is added to every stored coordinate when
 * drawing or hit-testing.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class MapScreen extends Screen implements CommandHandler {
    private Object sprite;
    /**
     * One packed long per node id, holding x, y, the sequence to draw and its current frame; ids
     * from the config must be below the node count.
     */
    private long[] nodePositions;
    /**
     * One packed int per link, holding the ids of its two end nodes.
     */
    private int[] links;
    /**
     * In mode 0, row 0 is shown for unlocked nodes and row 1 for locked ones; mode 1 has only row
     * 0.
     */
    private String[][] names;
    private String[][] descriptions;
    /**
     * True when the marker and node icons come from an AnimSheet rather than a ModelSprite, which
     * decides the casts in paint and dispose.
     */
    private boolean usesSprite;
    
    // Переменные навигации
    private int selectedNode = 0;
    /**
     * Node from getDefaultNode, or -1 when there is none; paint draws its name blinking and
     * confirming it calls setLastNode(-1).
     */
    private int currentNode;
    /**
     * Sequence used for the selection marker drawn over the selected node.
     */
    private short selectedId;
    /**
     * Current frame of the marker, advanced once per paint when icons are animated.
     */
    private short spriteFrame;
    private byte mode;
    /**
     * Set on touch down and cleared once a move exceeds 5 pixels on either axis, so a touch up
     * only selects a node when the touch stayed a tap.
     */
    private boolean dragging;
    
    // Камера и анимация
    private int cameraX;
    private int cameraY;
    /**
     * Per-paint camera step while slideSteps counts down a centring slide.
     */
    private int slideStepX;
    private int slideStepY;
    /**
     * Touch position of the last down or move event, used to turn moves into drag deltas.
     */
    private int lastTouchX;
    private int lastTouchY;
    
    // Ресурсы
    private Image background;
    private byte slideSteps;
    /**
     * Direction held in mode 1, using the same 4, 8, 16 and 32 codes as moveSelection; an event of
     * type 1 clears it.
     */
    private byte keyAction;
    
    // Иконки интерфейса
    private int[] cornerIconIds = {4, 5, 6, 7};
    private int[] edgeIconIds = {8, 9, 10, 11};
    /**
     * Only the first frame of the first corner and first edge sequence is computed, and it is
     * reused for every corner and edge drawn.
     */
    private int cornerFrame;
    private int edgeFrame;
    private AnimSheet iconSprite;
    private TextRenderer hudText;

    public MapScreen(int mode) {
        this.mode = (byte) mode;
        setFullScreen(true);
        iconSprite = AnimSheet.load("I_System.xani");
        cornerFrame = iconSprite.frameOf(cornerIconIds[0], 0);
        edgeFrame = iconSprite.frameOf(edgeIconIds[0], 0);
    }

    /**
     * Must run before paint or handleKey, since it builds the arrays they read and, in mode 0, the
     * description panel.
     */
    public final void enter() {
        GameEngine engine = GameEngine.getInstance();
        GameState state = engine.getGameState();
        
        if (mode == 0) {
            currentNode = state.getDefaultNode();
            // Starts the selection on the default node when there is one, otherwise on the first
            // unlocked id.
            if (currentNode != -1) {
                selectedNode = currentNode;
            } else {
                selectedNode = state.getUnlockedIds()[0];
            }
            
            GameResources resources = (GameResources) engine.getLoader().getResources().get("gameMapGroup");
            ConfigNode level = (ConfigNode) engine.getLoader().load(
                resources,
                this,
                null,
                null
            );

            // Loads the background before loadMap so that loadMap can clamp the initial camera
            // against its size.
            background = ImageLoader.load(NumberParser.asString(level.get(3)));
            loadMap((ConfigNode) level.get(1), (ConfigNode) level.get(2));
            
            hudText = new TextRenderer();
            hudText.setBackground(0, 0, 34736);
            
            // Shows the unlocked description (row 0) or the locked one (row 1) inside the panel
            // area below y 240.
            if (state.isUnlocked(selectedNode)) {
                hudText.show(descriptions[0][selectedNode], 20, 250, 200, 62);
            } else {
                hudText.show(descriptions[1][selectedNode], 20, 250, 200, 62);
            }
            
            engine.showScreen(0);
            MenuScreen menu = engine.getMenu();
            if (engine.isBusy()) {
                menu.setActive(true);
            }
        } else {
            // Mode 1 loads a different group, passing the first unlocked id, and sets up neither a
            // background nor hudText, so the camera is never clamped on the right or bottom.
            GameResources resources = (GameResources) engine.getLoader().getResources().get("gameMap");
            ConfigNode level = (ConfigNode) engine.getLoader().load(
                resources,
                new Long(state.getUnlockedIds()[0]),
                null,
                null
            );
            loadMap((ConfigNode) level.get(1), (ConfigNode) level.get(2));
        }
    }

    /**
     * Fills nodePositions, the name and description rows and links from the two config nodes;
     * children are read by 1-based index, so link slot i - 1 holds child i.
     */
    private void loadMap(ConfigNode points, ConfigNode links) {
        int count = points.size();
        
        if (mode == 0) {
            String modelPath = NumberParser.asString(points.get("point_file"));
            // selected_id names the marker sequence; with an .xani file its first frame is cached
            // in spriteFrame.
            selectedId = (short) NumberParser.asNumber(points.get("selected_id")).longValue();
            
            if (modelPath.endsWith("xmod")) {
                sprite = ModelSprite.load(modelPath);
            } else if (modelPath.endsWith("xani")) {
                sprite = AnimSheet.load(modelPath);
                spriteFrame = ((AnimSheet) sprite).frameOf(selectedId, 0);
                usesSprite = true;
            }
            
            nodePositions = new long[count];
            names = new String[2][count];
            descriptions = new String[2][count];
            
            for (int i = 1; i <= count; i++) {
                ConfigNode node = (ConfigNode) points.get(i);
                int id = (int) NumberParser.asNumber(node.get("id")).longValue();
                int x = (int) NumberParser.asNumber(node.get("x")).longValue();
                int y = (int) NumberParser.asNumber(node.get("y")).longValue();
                int idOpen = (int) NumberParser.asNumber(node.get("open_id")).longValue();
                int idClose = (int) NumberParser.asNumber(node.get("close_id")).longValue();
                
                ConfigNode nameNode = (ConfigNode) node.get("name");
                ConfigNode descNode = (ConfigNode) node.get("desc");
                
                // A node uses its open_id sequence when unlocked and its close_id sequence
                // otherwise, and flags holds that sequence's first frame when icons are animated,
                // else 0.
                long frame = idClose;
                GameState state = GameEngine.getInstance().getGameState();
                if (state != null && state.isUnlocked(id)) {
                    frame = idOpen;
                }
                
                long flags = 0L;
                if (usesSprite) {
                    flags = ((AnimSheet) sprite).frameOf((int) frame, 0);
                }
                
                // Упаковка: x (биты 0-15), y (16-31), кадр (32-47), шаг анимации (48-62)
                nodePositions[id] = x & 0xFFFF | y << 16 & ~0xFFFF | frame << 32 & 0xFFFF00000000L | flags << 48 & 0x7FFF000000000000L;
                
                // Each name or description child j lands in row j - 1, so at most two children fit
                // the two rows.
                int langCount = nameNode.size();
                for (int j = 1; j <= langCount; j++) {
                    names[j - 1][id] = NumberParser.asString(nameNode.get(j));
                }
                
                langCount = descNode.size();
                for (int j = 1; j <= langCount; j++) {
                    descriptions[j - 1][id] = NumberParser.asString(descNode.get(j));
                }
                
                // When the selected node lies beyond 240 on either axis, the camera is set to put
                // it at screen point (120, 160) and then clamped; for x 400 and y 100 that gives
                // cameraX -280 and cameraY 60, which is clamped to 0.
                if (selectedNode == id && (x > 240 || y > 240)) {
                    cameraX = 120 - x;
                    cameraX = cameraX > 0 ? 0 : cameraX;
                    cameraY = 160 - y;
                    cameraY = cameraY > 0 ? 0 : cameraY;
                    
                    if (background != null) {
                        if (240 > cameraX + background.getWidth()) {
                            cameraX = 240 - background.getWidth();
                        }
                        if (240 > cameraY + background.getHeight()) {
                            cameraY = 240 - background.getHeight();
                        }
                    }
                }
            }
        } else {
            nodePositions = new long[count];
            names = new String[1][count];
            GameState state = GameEngine.getInstance().getGameState();
            
            for (int i = 1; i <= count; i++) {
                ConfigNode node = (ConfigNode) points.get(i);
                int id = (int) NumberParser.asNumber(node.get("id")).longValue();
                String name = NumberParser.asString(node.get("name"));
                int x = (int) NumberParser.asNumber(node.get("x")).longValue();
                int y = (int) NumberParser.asNumber(node.get("y")).longValue();
                
                nodePositions[id] = x & 0xFFFF | y << 16 & ~0xFFFF;
                names[0][id] = name;
                
                // In mode 1 the camera centres on the node whose id equals the second unlocked id,
                // without clamping.
                if (state != null && state.getUnlockedIds()[1] == id) {
                    cameraX = 120 - x;
                    cameraY = 160 - y;
                }
            }
        }
        
        count = links.size();
        this.links = new int[count];
        
        // Связь: начальная точка в младшем байте, конечная во втором
        for (int i = 1; i <= count; i++) {
            ConfigNode link = (ConfigNode) links.get(i);
            int fromId = (int) NumberParser.asNumber(link.get(1)).longValue();
            int toId = (int) NumberParser.asNumber(link.get(2)).longValue();
            // Ids above 255 are cut to their low byte; a link from 3 to 7 stores 0x0703.
            this.links[i - 1] = fromId & 0xFF | toId << 8 & 0xFF00;
        }
    }

    /**
     * input carries either a key code or, for types 2 to 4, a touch point packed as x in the high
     * 16 bits and y in the low 16; 0x00780050 gives x 120 and y 80.
     */
    public final void handleKey(int input, int type) {
        // Type 1 only clears the held mode-1 direction and skips the key switch.
        if (type == 1) {
            keyAction = 0;
            return;
        }
        
        GameEngine engine = GameEngine.getInstance();
        if (type == 2) {
            lastTouchX = input >> 16 & 0xFFFF;
            lastTouchY = input & 0xFFFF;
            dragging = true;
        } else if (type == 4) {
            int deltaX = (input >> 16 & 0xFFFF) - lastTouchX;
            int deltaY = (input & 0xFFFF) - lastTouchY;
            
            if (dragging && (Math.abs(deltaX) > 5 || Math.abs(deltaY) > 5)) {
                dragging = false;
            }
            
            // Drag deltas move the camera directly, clamped as in loadMap, and lastTouch is then
            // updated so the next move is measured from here.
            cameraX += deltaX;
            cameraX = cameraX > 0 ? 0 : cameraX;
            cameraY += deltaY;
            cameraY = cameraY > 0 ? 0 : cameraY;
            
            lastTouchX = input >> 16 & 0xFFFF;
            lastTouchY = input & 0xFFFF;
            
            if (background != null) {
                if (240 > cameraX + background.getWidth()) {
                    cameraX = 240 - background.getWidth();
                }
                if (240 > cameraY + background.getHeight()) {
                    cameraY = 240 - background.getHeight();
                }
            }
        } else if (type == 3) {
            if (!dragging) {
                return;
            }
            
            int touchX = input >> 16 & 0xFFFF;
            int touchY = input & 0xFFFF;
            
            for (int i = 0; i < nodePositions.length; i++) {
                int nodeX = (int) (nodePositions[i] & 0xFFFFL) + cameraX;
                int nodeY = (int) (nodePositions[i] >> 16 & 0xFFFFL) + cameraY;
                
                // A hit box reaches 16 pixels left and right and 32 up and down from the node
                // point, and the first node in id order that matches wins.
                if (Math.abs(touchX - nodeX) <= 16 && Math.abs(touchY - nodeY) <= 32) {
                    GameState state = GameEngine.getInstance().getGameState();
                    // Touching a different node, or any locked node, just selects it and shows its
                    // description; touching the already selected unlocked node turns into a
                    // confirm by setting input to 53.
                    if (selectedNode != i || !state.isUnlocked(i)) {
                        selectedNode = i;
                        if (state != null && state.isUnlocked(selectedNode)) {
                            hudText.show(descriptions[0][selectedNode], 20, 250, 200, 62);
                        } else {
                            hudText.show(descriptions[1][selectedNode], 20, 250, 200, 62);
                        }
                        break;
                    }
                    
                    input = 53;
                    break;
                }
            }
        }
        
        // Key codes come in pairs, one pair per branch; in mode 0 the four direction pairs move
        // the selection and start a camera slide, in mode 1 they set the held direction for paint.
        switch (input) {
            case 2:
            case 53:
                GameState state = engine.getGameState();
                // Confirm only acts on unlocked nodes and sends the node id shifted into the high
                // 16 bits, so node 5 sends 327680.
                if (state != null && state.isUnlocked(selectedNode)) {
                    engine.sendCommand(selectedNode << 16);
                    if (selectedNode == currentNode) {
                        state.setLastNode(-1);
                    }
                }
                break;
            case 3:
            case 52:
                if (mode == 0) {
                    moveSelection((byte) 4);
                    centerOnSelected();
                } else {
                    keyAction = 4;
                }
                break;
            case 4:
            case 56:
                if (mode == 0) {
                    moveSelection((byte) 8);
                    centerOnSelected();
                } else {
                    keyAction = 8;
                }
                break;
            case 5:
            case 50:
                if (mode == 0) {
                    moveSelection((byte) 16);
                    centerOnSelected();
                } else {
                    keyAction = 16;
                }
                break;
            case 6:
            case 54:
                if (mode == 0) {
                    moveSelection((byte) 32);
                    centerOnSelected();
                } else {
                    keyAction = 32;
                }
        }
    }

    /**
     * Steps through node ids rather than along links: directions 4 and 16 (mask 0x14) go to the
     * next id and 8 and 32 to the previous, wrapping at both ends; with 5 nodes, moving forward
     * from 4 wraps to 0.
     */
    private void moveSelection(byte direction) {
        if ((direction & 0x14) != 0) {
            selectedNode += 1;
            if (selectedNode >= nodePositions.length) {
                selectedNode = 0;
            }
        } else {
            selectedNode -= 1;
            if (selectedNode < 0) {
                selectedNode = nodePositions.length - 1;
            }
        }
        
        // Refreshes the panel with the locked or unlocked description of the newly selected node.
        GameState state = GameEngine.getInstance().getGameState();
        if (state != null && state.isUnlocked(selectedNode)) {
            hudText.show(descriptions[0][selectedNode], 20, 250, 200, 62);
        } else {
            hudText.show(descriptions[1][selectedNode], 20, 250, 200, 62);
        }
    }

    private void centerOnSelected() {
        int nodeX = (int) (nodePositions[selectedNode] & 0xFFFFL);
        int nodeY = (int) (nodePositions[selectedNode] >> 16 & 0xFFFFL);
        
        // A slide only starts when the node's screen point is within 32 pixels of the left, right
        // or top edge, or at or below y 240 where the panel begins.
        if (nodeX + cameraX <= 32 || nodeX + cameraX >= 208 
            || nodeY + cameraY <= 32 || nodeY + cameraY >= 240) {
            
            // The target puts the node at (120, 160), clamped as in loadMap.
            int targetX = 120 - nodeX;
            targetX = targetX > 0 ? 0 : targetX;
            int targetY = 160 - nodeY;
            targetY = targetY > 0 ? 0 : targetY;
            
            if (background != null) {
                if (240 > targetX + background.getWidth()) {
                    targetX = 240 - background.getWidth();
                }
                if (240 > targetY + background.getHeight()) {
                    targetY = 240 - background.getHeight();
                }
            }
            
            // The distance is split into 5 integer steps and any remainder is dropped: from
            // cameraX 0 to -103 each step is -20, ending at -100.
            slideSteps = 5;
            slideStepX = (targetX - cameraX) / slideSteps;
            slideStepY = (targetY - cameraY) / slideSteps;
        }
    }

    /**
     * Camera movement is applied here, once per paint and before drawing, so scroll speed follows
     * the paint rate.
     */
    public final void paint(Graphics g) {
        // In mode 1 the held direction moves the camera on every paint until a type 1 event clears
        // keyAction.
        if (mode == 1) {
            switch (keyAction) {
                case 4:
                    cameraX += 10240;
                    break;
                case 8:
                    cameraX -= 10240;
                    break;
                case 16:
                    cameraY += 10240;
                    break;
                case 32:
                    cameraY -= 10240;
            }
            g.fillAlphaRect(0, 0, 240, 320, 1188419, 70);
        } else {
            if (slideSteps > 0) {
                cameraX += slideStepX;
                cameraY += slideStepY;
                slideSteps--;
            }
            if (background != null) {
                g.drawImage(background, cameraX, cameraY, 20);
            }
        }
        
        // The base class paints after the background and before the links, so its output sits
        // between them.
        super.paint(g);
        
        // Отрисовка связей
        for (int i = 0; i < links.length; i++) {
            short fromId = (short) (links[i] & 0xFF);
            short toId = (short) (links[i] >> 8 & 0xFF);
            int x1 = (int) (nodePositions[fromId] & 0xFFFFL);
            int y1 = (int) (nodePositions[fromId] >> 16 & 0xFFFFL);
            int x2 = (int) (nodePositions[toId] & 0xFFFFL);
            int y2 = (int) (nodePositions[toId] >> 16 & 0xFFFFL);
            LineRenderer.drawLine(g, x1 + cameraX, y1 + cameraY, x2 + cameraX, y2 + cameraY, 7374768, 3);
        }
        
        if (mode == 0) {
            int selectedX = 0;
            int selectedY = 0;
            
            for (int i = 0; i < nodePositions.length; i++) {
                int nodeX = (int) (nodePositions[i] & 0xFFFFL) + cameraX;
                int nodeY = (int) (nodePositions[i] >> 16 & 0xFFFFL) + cameraY;
                int frameIndex = (int) (nodePositions[i] >> 32 & 0xFFFFL);
                long nextFrame = (int) (nodePositions[i] >> 48 & 0x7FFFL);
                
                if (usesSprite) {
                    // Each node's frame advances and is written back into bits 48 to 62 while all
                    // other bits are kept, so the animation state lives in nodePositions itself.
                    nextFrame = ((AnimSheet) sprite).advance(frameIndex, (int) nextFrame);
                    ((AnimSheet) sprite).draw(g, nodeX, nodeY, frameIndex, (int) nextFrame, 0, false);
                    nodePositions[i] = nextFrame << 48 & 0x7FFF000000000000L | nodePositions[i] & 0x8000FFFFFFFFFFFFL;
                } else {
                    ((ModelSprite) sprite).draw(g, nodeX, nodeY, frameIndex, 3);
                }
                
                // Remembers the selected node's screen point so the marker can be drawn over it
                // after all nodes.
                if (i == selectedNode) {
                    selectedX = nodeX;
                    selectedY = nodeY;
                }
                
                String displayName;
                if (currentNode == i) {
                    // The current node's name gets a prefix from text 167 and alternates between
                    // two colour codes, switching every 4 ticks.
                    if (GameEngine.getTick() % 8 < 4) {
                        displayName = new StringBuffer().append("\\c000033ff6600").append(GameEngine.text(167)).append(names[0][i]).toString();
                        TextRenderer.draw(
                            g,
                            displayName,
                            nodeX,
                            nodeY - TextRenderer.lineHeight,
                            0L,
                            1
                        );
                    } else {
                        displayName = new StringBuffer().append("\\c00003333ff00").append(GameEngine.text(167)).append(names[0][i]).toString();
                        TextRenderer.draw(
                            g,
                            displayName,
                            nodeX,
                            nodeY - TextRenderer.lineHeight,
                            0L,
                            1
                        );
                    }
                } else {
                    GameState state = GameEngine.getInstance().getGameState();
                    // Other nodes show the row 0 name when unlocked and the row 1 name when
                    // locked.
                    if (state.isUnlocked(i)) {
                        displayName = names[0][i];
                        TextRenderer.draw(
                            g,
                            displayName,
                            nodeX,
                            nodeY - TextRenderer.lineHeight,
                            0L,
                            1
                        );
                    } else {
                        displayName = names[1][i];
                        TextRenderer.draw(
                            g,
                            displayName,
                            nodeX,
                            nodeY - TextRenderer.lineHeight,
                            0L,
                            1
                        );
                    }
                }
            }
            
            // Drawn after all nodes so the selection marker lies on top.
            if (usesSprite) {
                spriteFrame = ((AnimSheet) sprite).advance(selectedId, spriteFrame);
                ((AnimSheet) sprite).draw(g, selectedX, selectedY, selectedId, spriteFrame, 0, false);
            } else {
                ((ModelSprite) sprite).draw(g, selectedX, selectedY, selectedId, 3);
            }
        } else {
            // Mode 1 draws each node as a 24 by 24 square centred on its point.
            for (int i = 0; i < nodePositions.length; i++) {
                int nodeX = (int) (nodePositions[i] & 0xFFFFL) + cameraX - 12;
                int nodeY = (int) (nodePositions[i] >> 16 & 0xFFFFL) + cameraY - 12;
                
                g.setColor(12632256);
                g.fillRect(nodeX, nodeY, 24, 24);
                g.setColor(15897600);
                g.drawRect(nodeX, nodeY, 24, 24);
            }
        }
        
        if (mode == 0) {
            // The panel is drawn last so it covers the map below y 240.
            drawPanel(g);
        }
    }

    /**
     * Draws the panel band from y 240 to 320: a fill, a border built from 8-pixel steps and the
     * description text on top.
     */
    private void drawPanel(Graphics g) {
        g.setColor(7751180);
        g.fillRect(0, 240, 240, 80);
        
        for (int i = 0; i < 28; i++) {
            // Because + binds tighter than <<, i + 1 << 3 is (i + 1) * 8, placing top and bottom
            // edge pieces at x 8 to 224.
            iconSprite.draw(g, i + 1 << 3, 240, edgeIconIds[0], edgeFrame, 0, false);
            iconSprite.draw(g, i + 1 << 3, 320, edgeIconIds[1], edgeFrame, 0, false);
        }
        
        iconSprite.draw(g, 224, 240, edgeIconIds[0], edgeFrame, 0, false);
        iconSprite.draw(g, 224, 320, edgeIconIds[1], edgeFrame, 0, false);
        
        for (int i = 0; i < 8; i++) {
            // Left and right edge pieces run from y 248 to 304 in steps of 8.
            iconSprite.draw(g, 0, 240 + (i + 1 << 3), edgeIconIds[2], edgeFrame, 0, false);
            iconSprite.draw(g, 240, 240 + (i + 1 << 3), edgeIconIds[3], edgeFrame, 0, false);
        }
        
        iconSprite.draw(g, 0, 304, edgeIconIds[2], edgeFrame, 0, false);
        iconSprite.draw(g, 240, 304, edgeIconIds[3], edgeFrame, 0, false);
        // Corners are drawn after the edges so they overlap the edge ends.
        iconSprite.draw(g, 0, 240, cornerIconIds[0], cornerFrame, 0, false);
        iconSprite.draw(g, 240, 240, cornerIconIds[1], cornerFrame, 0, false);
        iconSprite.draw(g, 0, 320, cornerIconIds[2], cornerFrame, 0, false);
        iconSprite.draw(g, 240, 320, cornerIconIds[3], cornerFrame, 0, false);
        
        if (hudText != null) {
            hudText.paint(g);
        }
    }

    /**
     * Releases whichever sprite type was loaded, the icons and the background, and drops the
     * arrays before base class cleanup; paint and handleKey must not run afterwards, since the
     * arrays are then null.
     */
    public final void dispose() {
        if (sprite != null) {
            if (usesSprite) {
                ((AnimSheet) sprite).release();
            } else {
                ((ModelSprite) sprite).release();
            }
            sprite = null;
        }
        
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                names[i] = null;
            }
            names = null;
        }
        
        if (descriptions != null) {
            for (int i = 0; i < descriptions.length; i++) {
                descriptions[i] = null;
            }
            descriptions = null;
        }
        
        if (iconSprite != null) {
            iconSprite.release();
            iconSprite = null;
        }
        
        if (background != null) {
            ImageLoader.release(background);
            background = null;
        }
        
        links = null;
        nodePositions = null;
        releaseResources();
    }
}
