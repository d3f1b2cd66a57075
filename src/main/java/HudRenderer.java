/*
 * Draws the heads-up display, the tile map with its objects, monsters, hero and hit effects, and
 * the story text screen, all through the shared GameContext. updateAndDrawHud drops monster health
 * bars in from above the screen, keeps each on a frame countdown, and draws the hero's life and
 * mana gauges plus two skill icons. paint walks each layer, then the visible rows and columns, so
 * later cells overlap earlier ones; on layer 2 it also draws walls once, then monsters and hit
 * effects cell by cell. Bar slots share state through game.barY, barSpeed, barBounce, barTimers
 * and attackerIds.
 */
import javax.microedition.lcdui.Graphics;

public final class HudRenderer {
  GameContext game   = null;

  /**
   * Added to screenHeight, plus 20 below, to place both side gauges: on a 208-pixel-high screen
   * the gauge frame starts at y 110.
   */
  private int        hudOffset = -118;

  /**
   * Alternates 0 and 1 each frame while life is low, picking which of two colours fills the life
   * gauge.
   */
  private int flashTickA;
  /**
   * Same alternation for the mana gauge, used while mana covers the skill cost.
   */
  private int flashTickB;


  public HudRenderer(final GameContext game) {
    this.game = game;
  }

  /**
   * Meant to run once per frame: besides drawing, it advances each bar's drop animation and
   * countdown, so extra calls per frame speed them up.
   */
  public final void updateAndDrawHud() {
    // A selected monster takes priority: its large bar uses slot 3 at x 0, so the bar arrays need
    // at least four entries, and only attacker slot 2 is shown beside it at x 115. The length
    // check keeps a stale index from reading past battleUnits.
    if (game.selectedMonster != -1 && game.battleUnits.length > game.selectedMonster) {
      drawHealthBar(game.battleUnits[game.selectedMonster], 3, true, 0, 7);
      // Once the selected monster dies the selection is dropped, so from the next frame the
      // attacker branch below runs instead.
      if (!game.battleUnits[game.selectedMonster].alive) {
        game.selectedMonster = -1;
        game.barY[2] = -26;
        game.barSpeed[2] = 20;
        game.barBounce[2] = -1;
      }
      if (game.attackerIds[2] != -1) {
        drawHealthBar(game.battleUnits[game.attackerIds[2]], 2, false, 115, 7);
        // Counts frames the bar stays up; at 0 the slot is freed, the timer refilled to 30 and the
        // bar sent back above the screen so the next attacker drops in again.
        game.barTimers[2]--;
        if (game.barTimers[2] == 0) {
          game.attackerIds[2] = -1;
          game.barTimers[2] = 30;
          game.barY[2] = -26;
          game.barSpeed[2] = 20;
          game.barBounce[2] = -1;
        }
      }
    } else {
      // With no selection, up to three attacker bars sit side by side at x 0, 57 and 114, each
      // with its own timer and animation state.
      for (int i = 0; i < 3; i++) {
        if (game.attackerIds[i] != -1 && game.battleUnits.length > game.attackerIds[i]) {
          drawHealthBar(game.battleUnits[game.attackerIds[i]], i, false, 0 + i * 57, 7);
          game.barTimers[i]--;
          if (game.barTimers[i] == 0) {
            game.attackerIds[i] = -1;
            game.barTimers[i] = 30;
            game.barY[i] = -26;
            game.barSpeed[i] = 20;
            game.barBounce[i] = -1;
          }
        }
      }
    }

    // 生命条，低于五分之一时闪烁
    {
      // Gauge height is current over maximum scaled to 72 pixels: 30 of 120 life gives 18.
      int i = game.hero.lifeStats[1];
      int i1 = game.hero.lifeStats[0];

      // The gauge flashes below a fifth of the maximum; with 120 maximum that is below 24.
      int k = game.hero.lifeStats[0] / 5;

      int i5;
      int i6;
      int i7 = game.screenHeight + hudOffset;
      i5 = 7;

      i6 = i * 72 / i1;
      i7 += (i5 + 13);

      game.setColor(0);
      // The 7-by-76 frame leaves a 2-pixel border around the 3-by-72 track drawn next.
      game.fillRect(0, i7, i5, (72 + 4));

      game.setColor(0x505050);

      game.fillRect(2, (i7 + 2), 3, 72);

      if (i < k) {

        if (flashTickA == 0) {
          game.setColor(0xDA1A00);
        } else {
          game.setColor(0xFFC351);
        }

        flashTickA++;

        if (flashTickA > 1) {
          flashTickA = 0;
        }

      } else {
        game.setColor(0xDA1A00);
      }

      // The fill is anchored at the track bottom, so as the value falls it shrinks from the top
      // down.
      game.fillRect(2, (i7 + 2 + 72 - i6), 3, i6);

    }
    // 法力条，足够施放技能时闪烁
    {
      // Same layout mirrored at the right screen edge, using battleStats current [1] over maximum
      // [0].
      int i = game.hero.battleStats[1];
      int i1 = game.hero.battleStats[0];

      int k = game.hero.skillCost;

      int i5;
      int i6;
      int i7 = game.screenHeight + hudOffset;
      i5 = 7;

      i6 = i * 72 / i1;
      i7 += (i5 + 13);

      game.setColor(0);
      game.fillRect((game.screenWidth - i5), i7, i5, (72 + 4));

      game.setColor(0x505050);

      game.fillRect(game.screenWidth - 5, (i7 + 2), 3, 72);

      // Unlike life, mana flashes when it is high enough, that is at least skillCost.
      if (i >= k) {

        if (flashTickB == 0) {
          game.setColor(0x90AC);
        } else {
          game.setColor(0xD7F9);
        }

        flashTickB++;

        if (flashTickB > 1) {
          flashTickB = 0;
        }

      } else {
        game.setColor(0x90AC);
      }

      game.fillRect(game.screenWidth - 5, (i7 + 2 + 72 - i6), 3, i6);
    }

    // 技能槽
     game.setLeftLabel("");
     // Left icon is the 16-by-14 region at x 16 of skillIcons, drawn 8 pixels in; the right one
     // uses the region at x 0, 23 pixels from the right edge, both 13 pixels above the bottom.
     game.drawRegion(16, 0, 16, 14, 8, game.screenHeight - 13, game.skillIcons);
     game.setRightLabel("");
     game.drawRegion(0, 0, 16, 14, game.screenWidth - 13 - 10, game.screenHeight - 13, game.skillIcons);
  }

  /**
   * 绘制怪物头顶的血条
   * @param monster BattleUnit
   * @param i int 添加的位置
   * @param flag boolean 绘制的怪物是自己选中的还是敌人出现的
   * @param i1 int 绘制血条的水平偏移位置
   * @param i2 int 绘制血条的垂直偏移位置
   */
  private void drawHealthBar(BattleUnit monster, int i, boolean flag, int i1, int i2) {
     // Frame and icon follow the slot's current barY, so they move with the drop animation.
     game.drawImage(game.barFrameImage, i1, game.barY[i], 0);
    // An entry of -1 means that monster kind has no icon.
    if (game.monsterIcons[monster.kind] != -1) {
       game.drawFrame(game.effectSheet, game.monsterIcons[monster.kind], 0, i1 + 8, game.barY[i] + 9);
    }
    int j;
    // A zero maximum is raised to 1 in the monster itself so the ratios below never divide by
    // zero.
    if (monster.lifeStats[0] == 0) {
      System.out.println("敌人血量最大值0");
      monster.lifeStats[0] = 1;
    }
    if (flag) {
      // Selected bars are 80 pixels wide, so 50 of 100 life fills 40; five 16-pixel background
      // tiles cover that width.
      j = monster.lifeStats[1] * 80 / monster.lifeStats[0];
      for (int k = 0; k < 5; k++) {
         game.drawImage(game.barBackImage, (i1 + 20 + (k << 4)), game.barY[i] + 9, 0);
      }
       game.drawRegion(0, 0, 5, 7, (i1 + 20 - 3), (game.barY[i] + 10 - 3), game.barCapImage);
      for (int k = 0; k < 3; k++) {
         game.drawRegion(5, 0, 14, 7, i1 + 20 + 2 + k * 14, game.barY[i] + 10 - 3, game.barCapImage);
      }
       game.drawRegion(5, 0, 38, 7, i1 + 20 + 80 - 38, game.barY[i] + 10 - 3, game.barCapImage);
    } else {
      // Other bars are 37 pixels wide: 50 of 100 life fills 18, over three background tiles.
      j = monster.lifeStats[1] * 37 / monster.lifeStats[0];
      for (int k = 0; k < 3; k++) {
         game.drawImage(game.barBackImage, i1 + 20 - 10 + (k << 4), game.barY[i] + 9, 0);
      }
       game.drawImage(game.barCapImage, i1 + 20 - 3, game.barY[i] + 10 - 3, 0);
    }
     game.setColor(0xDA1A00);
     game.fillRect(i1 + 20, game.barY[i] + 10, j, 3);
    // Motion is updated after drawing, so it shows next frame. While barBounce is -1 the bar
    // falls, barY gaining barSpeed as speed drops by 2: from -26 at speed 20 it goes to -6, then
    // 12. Passing 7, the overshoot of 5 becomes the bounce amplitude.
    if (game.barBounce[i] == -1) {
      if (game.barY[i] > 7) {
        game.barBounce[i] = game.barY[i] - 7;
      } else {
        game.barY[i] += game.barSpeed[i];
        game.barSpeed[i] -= 2;
      }
    } else if (game.barBounce[i] != 0) {
      if (game.barBounce[i] > 0) {
        game.barBounce[i] = -game.barBounce[i];
        game.barBounce[i]++;
      } else if (game.barBounce[i] < 0) {
        game.barBounce[i] = -game.barBounce[i];
        game.barBounce[i]--;
      }
      game.barY[i] = 7 + game.barBounce[i];
    }
  }

  public final void paint(final Graphics g) {
    // On maps 21 and 44 horizontal colour bands are painted first as a backdrop, the last band
    // running from y 216 to the screen bottom.
    if (game.mapId == 21 || game.mapId == 44) {
      g.setColor(0xFFED78);
      g.fillRect(0, 0, game.screenWidth, 39);
      g.setColor(0xF4E99D);
      g.fillRect(0, 39, game.screenWidth, 45);
      g.setColor(0xEFEEBD);
      g.fillRect(0, 84, game.screenWidth, 40);
      g.setColor(0xF2F2C7);
      g.fillRect(0, 124, game.screenWidth, 14);
      g.setColor(0xF6F7D0);
      g.fillRect(0, 138, game.screenWidth, 13);
      g.setColor(0xD4EDC3);
      g.fillRect(0, 151, game.screenWidth, 8);
      g.setColor(0xA8DFBA);
      g.fillRect(0, 159, game.screenWidth, 7);
      g.setColor(0x7ABC9E);
      g.fillRect(0, 166, game.screenWidth, 8);
      g.setColor(0x5C9D84);
      g.fillRect(0, 174, game.screenWidth, 7);
      g.setColor(0x4F887B);
      g.fillRect(0, 181, game.screenWidth, 8);
      g.setColor(0x3E7274);
      g.fillRect(0, 189, game.screenWidth, 8);
      g.setColor(0x1C556D);
      g.fillRect(0, 197, game.screenWidth, 19);
      g.setColor(0x04496C);
      g.fillRect(0, 216, game.screenWidth, game.screenHeight - 216);
    }

    // Layers are outermost so each layer finishes before the next covers it; within a layer, rows
    // go top to bottom so lower rows overlap higher ones.
    for (int l = 0; l < game.layerCount; l++) {
      for (int j = game.firstRow; j < game.lastRow; j++) {
        for (int k = game.firstColumn; k < game.lastColumn; k++) {

          // Negating the camera position turns world coordinates into screen coordinates.
          int mapCx = -game.cameraX;

          int mapCy = -game.cameraY;

          short idx = 1;

          // The grid is row-major: with 20 columns, row 3 column 5 reads entry 65. A negative id
          // marks an empty cell, as the check further down shows.
          idx = game.objectGrid[l][j * game.mapColumns + k];

          // Walls are drawn once per frame at the first visible cell of layer 2, before any
          // monster or object on that layer, so those overlap the walls.
          if (l == 2 && j == game.firstRow && k == game.firstColumn) {
            // 渲染 墙
            if (game.wallIds != null) {
              for (int i4 = 0; i4 < game.wallIds.length; i4++) {
                final short i5 = game.wallIds[i4];
                short left = -1;
                short top = -1;
                short width = 0;
                short height = 0;
                if (i5 >= 0) {
                  left = game.mapObjects[i5].left;
                  top = game.mapObjects[i5].top;
                  width = game.mapObjects[i5].width;
                  height = game.mapObjects[i5].height;

                  // Skips objects whose bounding box lies wholly outside the screen rectangle at
                  // the camera; a box touching an edge still counts as visible.
                  if (left <= game.cameraX + game.screenWidth && left + width >= game.cameraX
                      && top <= game.cameraY + game.screenHeight
                      && top + height >= game.cameraY) {
                    if (game.mapObjects[i5].visible) {
                      game.drawAnimation(g, game.mapObjects[i5].sprite,
                              game.mapObjects[i5].x + mapCx,
                              game.mapObjects[i5].y + mapCy);
                    }
                  }
                }
              }
            }
          }

          // Drawing monsters and hit effects per cell on layer 2 sorts them by row together with
          // that layer's objects.
          if (l == 2) {
            drawMonstersAt(j, k, mapCx, mapCy);
            drawHitEffects(j, k, mapCx, mapCy);
          }

          {
            if (l == game.hero.layer && j == game.hero.row
                && k == game.hero.col && game.hero.alive) {
              game.hero.draw(mapCx, mapCy);
              {
                short i5;
                if ((i5 = game.hero.effectId) > 0) {
                  // The effect frame cycles with frameCounter modulo the effect's cell count: with
                  // 4 cells, frame 10 shows cell 2. It is raised 55 pixels plus the effect's ys
                  // above the hero.
                  game.drawEffect(g, i5,
                          (game.frameCounter % game.effectData.cells[i5].length),
                          game.hero.x
                          + mapCx
                          + game.effectData.offsetsX[i5],
                          game.hero.y
                          + mapCy
                          + 2
                          + game.effectData.offsetsY[i5]
                          - 55
                          - game.effectData.ys[i5]);
                }
              }

            }
          }

          // 已作为墙绘制过的不再绘制
          final boolean monsterFlag = (l == 2 && game.wallIds != null);
          // The continue skips only this cell's object; monsters, hit effects and the hero for the
          // cell are already drawn.
          if (monsterFlag) {
            boolean monsterCoverd = false;
            for (int i = 0; i < game.wallIds.length; i++) {
              if (idx == game.wallIds[i]) {
                monsterCoverd = true;
                break;
              }
            }
            if (monsterCoverd) {
              continue;
            }
          }

          {
            final int i5 = idx;
            short left = -1;
            short top = -1;
            short width = 0;
            short height = 0;
            if (i5 >= 0) {
              left = game.mapObjects[i5].left;
              top = game.mapObjects[i5].top;
              width = game.mapObjects[i5].width;
              height = game.mapObjects[i5].height;

              if (left <= game.cameraX + game.screenWidth && left + width >= game.cameraX
                      && top <= game.cameraY + game.screenHeight
                      && top + height >= game.cameraY) {
                if (game.mapObjects[i5].visible) {
                  game.drawAnimation(g, game.mapObjects[i5].sprite,
                          game.mapObjects[i5].x + mapCx,
                          game.mapObjects[i5].y + mapCy);

                  {
                    final short j5;
                    // A positive parentId is used as an effect id and drawn centred over the
                    // object's top edge: left 40 and width 20 give x 50 before the effect offset.
                    if ((j5 = game.mapObjects[i5].parentId) > 0) {
                       game.drawEffect(g, j5,
                          (game.frameCounter % game.effectData.cells[j5].length),
                          left + width / 2 + mapCx
                          + game.effectData.offsetsX[j5],
                          top + mapCy + 2 + game.effectData.offsetsY[j5]
                          - game.effectData.ys[j5]);
                    }
                  }

                }
              }
            }
          }
        }
      }
    }
  }


  public final void drawHitEffects(final int i, final int zoneId,
                                    final int drawCenterX, final int drawCenterY) {
    // 绘制砰砰的图片
    HitEffect lj = null;
    for (int i1 = 0; i1 < game.hero.effects.size(); i1++) {
      lj = (HitEffect)game.hero.effects.elementAt(i1);
      // Only effects in state -100 at exactly this cell are drawn: the hero's first, then each
      // battle unit's in array order.
      if (lj.state == -100 && i == lj.row && zoneId == lj.col) {
        game.drawFrame(game.effectSheet, lj.frame, lj.transform, lj.x + drawCenterX, lj.y + drawCenterY);
      }
    }

    // A null battleUnits skips only monster effects; the hero's have already been drawn.
    if (game.battleUnits == null) {
      return;
    }
    for(int k=0; k < game.battleUnits.length; k++) {
      // 绘制砰砰的图片
      for (int i2 = 0; i2 < game.battleUnits[k].effects.size(); i2++) {
        lj = (HitEffect)game.battleUnits[k].effects.elementAt(i2);
        if (lj.state == -100 && i == lj.row && zoneId == lj.col) {
          game.drawFrame(game.effectSheet, lj.frame, lj.transform, lj.x + drawCenterX, lj.y + drawCenterY);
        }
      }
    }
  }

  public final void drawMonstersAt(final int row, final int col, final int drawCenterX,
                                  final int drawCenterY) {

    if (game.battleUnits == null) {
      return;
    }

    int n;
    // Every unit is tested at each cell, so units sharing a cell are drawn in array order.
    for (n = 0; n < game.battleUnits.length; n++) {
      if (row == game.battleUnits[n].row
              && col == game.battleUnits[n].col) {
        game.battleUnits[n].draw(drawCenterX, drawCenterY);
      }
    }
  }

  public final void drawTextScreen() {
    // A value of 1 selects the boxed style that opens over several frames.
    if (game.textBoxed == 1) {
      int j = 100;
      // textScroll counts opening frames: the box is 20, 50, 80, 94, 98, 99 and 100 percent of
      // full size on frames 0 to 6, then stays full.
      if (game.textScroll < 7) {
        if (game.textScroll == 0) {
          j = 20;
        } else if (game.textScroll == 1) {
          j = 50;
        } else if (game.textScroll == 2) {
          j = 80;
        } else if (game.textScroll == 3) {
          j = 94;
        } else if (game.textScroll == 4) {
          j = 98;
        } else if (game.textScroll == 5) {
          j = 99;
        } else if (game.textScroll == 6) {
          j = 100;
        }
        game.textScroll++;
      }
      // The box scales about its centre: width 200 at 20 percent is 40 wide, with left edge
      // textBoxX + 100 - 20.
      final int k = j * game.textBoxWidth / 100;
      final int l = j * game.textBoxHeight / 100;
      final int i1 = game.textBoxX + (game.textBoxWidth >> 1) - (k >> 1);
      final int j1 = game.textBoxY + (game.textBoxHeight >> 1) - (l >> 1);

      game.clipScreen(false);
       game.drawPanel(i1, j1, k, l);
       game.setColor(0);
       game.fillRect(i1, j1, k, l);
      // Text appears only once the box is fully open.
      if (game.textScroll >= 7) {
         game.clipScreen(false);
         game.setColor(game.textColor);
        // Subtraction binds before the shift, so this is half of screen width minus the first
        // line's width; every line starts at that x, centring the first line and aligning the rest
        // with it.
        final int k1 = game.screenWidth - game.textWidth(game.textLines[0]) >> 1;
        for (int j2 = 0; j2 < game.textLineCount; j2++) {
          // A line is drawn only if its bottom, plus 2, is below the top edge and its top is above
          // the bottom 40 pixels, leaving room for the label.
          if (game.textY + j2 * (game.fontHeight + game.lineSpacing)
              + game.fontHeight + 2 > 0
              && game.textY + j2 * (game.fontHeight + game.lineSpacing) < game.screenHeight
              - 40) {
             game.drawString(game.textLines[j2], k1,
                game.textY + j2 * (game.fontHeight + game.lineSpacing), Graphics.TOP | Graphics.LEFT);
          }
        }
      }
    } else {
       game.setColor(game.textColor);
      for (int k = 0; k < game.textLineCount; k++) {
        if (game.textY + k * (game.fontHeight + game.lineSpacing)
            + game.fontHeight + 2 > 0
            && game.textY + k * (game.fontHeight + game.lineSpacing) < game.screenHeight
            - 40) {
           game.drawString(game.textLines[k], game.screenWidth >> 1,
              game.textY + k * (game.fontHeight + game.lineSpacing), Graphics.TOP | Graphics.HCENTER);
        }
      }
    }
    // The bottom-right label text depends on which style is shown.
    final String s = game.textBoxed == 1 ? "返回" : "跳过";
     game.drawOutlinedString(s, game.screenWidth - game.textWidth(s), game.screenHeight
        - game.fontHeight - 2, 16777215, 0);
  }

}
