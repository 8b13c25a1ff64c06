/*
 * Wraps a schema tree in a scroll pane and connects mouse, keyboard and drag-and-drop gestures on
 * it to a SchemaController. A right-click selects the row under the pointer and shows the
 * controller's popup for that node. Delete or Backspace asks the controller to perform action 8 on
 * the selected node. When drag-and-drop is enabled, the same tree is both drag source and drop
 * target: draggedNode holds the dragged node from the start of the gesture to the end of the drop.
 * Each drag-over or drop asks the controller whether that node may move onto the node under the
 * pointer.
 */
package com.lorvoria.designer.schema.ui;

import com.lorvoria.designer.schema.SchemaController;
import com.lorvoria.editlive.languages.Languages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SchemaTreePanel extends JPanel implements MouseListener,
    DragGestureListener, DragSourceListener, DropTargetListener, KeyListener {

    private static final Log log = LogFactory.getLog("com.lorvoria.designer.schema.SchemaEditor");

    private TreeModel treeModel;

    private SchemaController editor;

    private JTree tree;

    private DragSource dragSource;

    private DropTarget dropTarget;

    /**
     * Set when a drag starts in this tree and cleared when it ends. It stays null for drags that
     * start elsewhere, and in that case computeActionFlags receives null.
     */
    private Object draggedNode;

    public SchemaTreePanel(SchemaController editor, TreeModel treeModel, boolean dndEnabled) {
        this.treeModel = treeModel;
        this.editor = editor;

        setLayout(new BorderLayout());

        tree = new JTree(this.treeModel);
        tree.setCellRenderer(new SchemaTreeCellRenderer(this.editor));
        tree.addMouseListener(this);
        tree.addKeyListener(this);

        // Single selection makes the last path component the one node that popups, dragging and
        // deletion act on.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        add(new JScrollPane(tree), BorderLayout.CENTER);

        if (dndEnabled) {
            Box infoBox = Box.createVerticalBox();
            infoBox.add(new JLabel(Languages.getString(1062)));
            infoBox.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

            add(infoBox, BorderLayout.NORTH);

            enableDragAndDrop();
            // Fixes the preferred size to the minimum size; getPreferredSize below still widens it
            // to at least 100 pixels.
            setPreferredSize(getMinimumSize());
        }
    }

    /**
     * Requires a selection, because getSelectionPath returns null when nothing is selected.
     */
    public Object getSelectedNode() {
        return tree.getSelectionPath().getLastPathComponent();
    }

    public void addSelectionListener(TreeSelectionListener listener) {
        tree.getSelectionModel().addTreeSelectionListener(listener);
    }

    private void enableDragAndDrop() {
        dragSource = DragSource.getDefaultDragSource();
        dragSource.createDefaultDragGestureRecognizer(tree, DnDConstants.ACTION_COPY_OR_MOVE, this);

        dropTarget = new DropTarget(tree, DnDConstants.ACTION_COPY_OR_MOVE, this);

        dropTarget.setDefaultActions(DnDConstants.ACTION_COPY_OR_MOVE);
    }

    public Dimension getPreferredSize() {
        Dimension answer = super.getPreferredSize();
        // Sets a 100-pixel floor on width only. For example, a computed 80x300 becomes 100x300,
        // and the height passes through unchanged.
        if (answer.width < 100) {
            answer.width = 100;
        }
        return answer;
    }

    private void showPopup(MouseEvent e) {
        JPopupMenu popupMenu;
        TreePath selection = tree.getSelectionPath();

        // With no selection the controller is asked for a menu for null. If the controller returns
        // no menu, nothing is shown.
        if (selection != null) {
            popupMenu = editor.createPopupMenu(selection.getLastPathComponent());
        } else {
            popupMenu = editor.createPopupMenu(null);
        }

        if (popupMenu != null) {
            popupMenu.show((Component)e.getSource(), e.getX(), e.getY());
        }
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
        // Both press and release check isPopupTrigger because platforms raise the popup trigger on
        // different events. Selecting the row under the pointer first makes the menu apply to the
        // clicked node.
        if (e.isPopupTrigger()) {
            tree.setSelectionRow(tree.getRowForLocation(e.getX(),e.getY()));
            showPopup(e);
        }
    }

    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            tree.setSelectionRow(tree.getRowForLocation(e.getX(),e.getY()));
            showPopup(e);
        }
    }

    public void dragGestureRecognized(DragGestureEvent dge) {
        // A drag starts only when something is selected, and it is the selected node that is
        // dragged, not whatever lies under the gesture.
        if (tree.getSelectionPath() != null) {
            Object toDrag = tree.getSelectionPath().getLastPathComponent();
            Transferable transferable = editor.createTransferable(toDrag);
            draggedNode = toDrag;

            // Where drag images are supported, the node is drawn with the tree's own renderer,
            // unselected and without focus. paint draws into the renderer's current bounds, so the
            // renderer is given its preferred size before painting into an image of that size.
            if (DragSource.isDragImageSupported()) {
                Component dragRenderer =
                    tree.getCellRenderer().
                    getTreeCellRendererComponent(tree, draggedNode, false, false,
                                                 treeModel.isLeaf(draggedNode), 0, false);

                Dimension pref = dragRenderer.getPreferredSize();
                BufferedImage dragImage =
                    tree.getGraphicsConfiguration().
                    createCompatibleImage(pref.width, pref.height);

                dragRenderer.setSize(pref);

                Graphics g = dragImage.createGraphics();
                dragRenderer.paint(g);
                g.dispose();
                // An offset of (0,0) places the image's top left corner at the pointer. A null
                // cursor lets the drag source choose its default cursor.
                dge.startDrag(null, dragImage, new Point(0,0), transferable, this);
            } else {
                dge.startDrag(null, transferable, this);
            }
        }
    }

    public void dragEnter(DragSourceDragEvent dsde) {
    }

    public void dragOver(DragSourceDragEvent dsde) {
    }

    public void dropActionChanged(DragSourceDragEvent dsde) {
    }

    public void dragDropEnd(DragSourceDropEvent dsde) {
        // Clears the node once the drag finishes, whether or not a drop happened.
        draggedNode = null;
    }

    public void dragExit(DragSourceEvent dsde) {
    }

    public void dragEnter(DropTargetDragEvent dtde) {
        // Entering runs the same checks as moving, so the first position is judged before any
        // movement.
        dragOver(dtde);
    }

    public void dragOver(DropTargetDragEvent dtde) {
        if (dtde.isDataFlavorSupported(editor.findSupportedFlavor(dtde.getCurrentDataFlavors()))) {
            Point loc = dtde.getLocation();
            TreePath dropTargetPath = tree.getPathForLocation(loc.x, loc.y);

            if (dropTargetPath == null) {
                dtde.acceptDrag(DnDConstants.ACTION_NONE);
            } else {
                // Selecting the path under the pointer gives feedback on the drop location, but it
                // also changes the tree's real selection.
                tree.setSelectionPath(dropTargetPath);
                Object target = dropTargetPath.getLastPathComponent();

                // 0x10 is the move action flag
                if ((editor.computeActionFlags(draggedNode, target) & 0x10) == 0) {
                    dtde.acceptDrag(DnDConstants.ACTION_NONE);
                } else if ((dtde.getDropAction() & DnDConstants.ACTION_COPY_OR_MOVE) == 0) {
                    dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
                }
            }
        } else {
            dtde.rejectDrag();
        }
    }

    public void dropActionChanged(DropTargetDragEvent dtde) {
    }

    public void drop(DropTargetDropEvent dtde) {
        if (dtde.isDataFlavorSupported(editor.findSupportedFlavor(dtde.getCurrentDataFlavors()))) {
            Point loc = dtde.getLocation();
            TreePath dropTargetPath = tree.getPathForLocation(loc.x, loc.y);

            if (dropTargetPath == null) {
                dtde.rejectDrop();
            } else {
                tree.setSelectionPath(dropTargetPath);
                Object target = dropTargetPath.getLastPathComponent();

                // 0x10 is the move action flag
                if ((editor.computeActionFlags(draggedNode, target) & 0x10) == 0) {
                    dtde.rejectDrop();
                } else {
                    // The drop is always accepted as a move. The check above used draggedNode,
                    // while the action receives the object read from the transferable. The 16
                    // passed here is the same bit as the 0x10 test.
                    dtde.acceptDrop(DnDConstants.ACTION_MOVE);

                    try {
                        Object dragged =
                            dtde.getTransferable().
                                      getTransferData(editor.findSupportedFlavor(dtde.getCurrentDataFlavors()));
                        editor.performAction(16, dragged, target);
                        dtde.dropComplete(true);
                    } catch (Exception e) {
                        log.error("Failed to complete drop.", e);
                        dtde.dropComplete(false);
                    }
                }
            }
        } else {
            dtde.rejectDrop();
            dtde.dropComplete(false);
        }
    }

    public void dragExit(DropTargetEvent dte) {
    }

    public void keyPressed(KeyEvent e) {
        // This listener sits on the tree, so these keys arrive only while the tree has keyboard
        // focus.
        if (e.getKeyCode() == KeyEvent.VK_DELETE ||
            e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
            if (tree.getSelectionPath() != null) {
                TreePath selection = tree.getSelectionPath();
                // 8 is the delete action
                editor.performAction(8,
                                     selection.getLastPathComponent());
            }
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }
}
