/*
 * Swing editor for a Node tree. Each instance shows one node's name, type, value and description
 * in a bordered box, draws connector lines, and stacks one nested instance per child node to its
 * right. The types map groups Type choices by node type tag. Matching the node's value against the
 * classPaths in its group finds the Type whose Param names label the children. Edits write
 * straight into the shared Node, and choosing another class discards the children, rebuilds
 * defaults from the chosen Type and refreshes the layout.
 */
package antibot.applet;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class NodeComponent extends JPanel {
    private static final long   serialVersionUID = 3335533868218314655L;

    private String             name;
    public Node                node;
    /**
     * Keys are node type tags, and values are Lists of the Type objects offered for that tag.
     */
    private HashMap            types;

    /**
     * Created once in the constructor and re-added by every refresh, so the value editors inside
     * it keep their state while the child components around it are rebuilt.
     */
    private JPanel             panel;
    JTextField                 txtValue;
    private JComboBox          cmbValue;
    private JTextArea          txtDesc;

    public NodeComponent(String name, Node node, HashMap types) {
        this.name = name;
        this.node = node;
        this.types = types;

        panel = new JPanel();
        panel.setBorder(BorderFactory.createEtchedBorder());

        // refresh places the still-empty panel first, and initPanel fills it afterwards.
        refresh();
        initPanel();
    }

    /**
     * Rebuilds this component's whole grid from the current node. The box and the arrows span one
     * row per child, and each child gets a new NodeComponent in column 2, row i. A child's label
     * is the i-th Param name of the matched Type, or null when no Type matches.
     */
    void refresh() {
        removeAll();
        setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.gridheight = node.getParams().length;
        c.anchor = GridBagConstraints.WEST;
        add(panel, c);

        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 0;
        c.gridheight = node.getParams().length;
        c.fill = GridBagConstraints.VERTICAL;
        add(new ArrowsPanel(this), c);

        Type type = getType(node.getType(), node.getValue());

        for (int i = 0; i < node.getParams().length; i++) {
            c = new GridBagConstraints();
            c.gridx = 2;
            c.gridy = i;
            c.anchor = GridBagConstraints.WEST;
            add(new NodeComponent(type == null ? null : type.getParams()[i].getName(), node.getParams()[i], types), c);
        }
    }

    private void initPanel() {
        Type type = getType(node.getType(), node.getValue());

        panel.setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        panel.add(new JLabel("이름"), c);

        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(new JLabel(name), c);

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;
        panel.add(new JLabel("타입"), c);

        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 1;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(new JLabel(node.getType()), c);

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 2;
        panel.add(new JLabel("설정 값"), c);

        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 2;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;

        // The five primitive tags get a free-text field that writes to the node on every key
        // release; the text is not parsed until newInstance runs.
        if ("int".equals(node.getType()) || "float".equals(node.getType()) || "double".equals(node.getType())
            || "boolean".equals(node.getType()) || "string".equals(node.getType())) {
            txtValue = new JTextField();
            txtValue.setText(node.getValue());
            txtValue.addKeyListener(new KeyAdapter() {

                public void keyReleased(KeyEvent e) {
                    node.setValue(txtValue.getText());
                }

            });
            panel.add(txtValue, c);
        } else {
            cmbValue = new JComboBox();
            // Other tags list the display names of the Types registered for that tag; a tag with
            // no entry leaves the box empty.
            List list = (List)types.get(node.getType());

            if (list != null) {
                for (Iterator i = list.iterator(); i.hasNext(); ) {
                    Type t = (Type)i.next();
                    cmbValue.addItem(t.getName());
                }
            }

            // A null value selects an added blank entry. A value not found among the classPaths is
            // added and shown as its raw text, so the box does not fall back to the first listed
            // Type.
            if (node.getValue() == null) {
                cmbValue.addItem("");
                cmbValue.setSelectedItem("");
            } else if (type == null) {
                // 타입 목록에 없는 클래스는 클래스 이름을 그대로 보여줍니다.
                cmbValue.addItem(node.getValue());
                cmbValue.setSelectedItem(node.getValue());
            } else {
                // Types in the ImageFilter and TextDecorator categories get an extra blank entry;
                // it matches no Type, so selecting it clears the value.
                if ("ImageFilter".equals(type.getType()) || "TextDecorator".equals(type.getType())) {
                    cmbValue.addItem("");
                    cmbValue.setSelectedItem(type.getName());
                } else {
                    cmbValue.setSelectedItem(type.getName());
                }
            }

            // The listener reads txtDesc, which is assigned later in this method; it runs only on
            // a user selection, after initPanel has finished.
            cmbValue.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    String typeName = (String)cmbValue.getSelectedItem();
                    Type t = getTypeByName(node.getType(), typeName);

                    if (t == null) {
                        node.setValue(null);
                        txtDesc.setText(null);
                    } else {
                        node.setValue(t.getClassPath());
                        txtDesc.setText(t.getDescription());
                    }

                    // Old children are dropped before init, so the new class gets exactly its own
                    // Params' defaults. refresh then rebuilds the child components, and revalidate
                    // lays the container out again.
                    node.setParams(new Node[0]);
                    init(node);
                    refresh();
                    revalidate();
                }

            });
            panel.add(cmbValue, c);
        }

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 3;
        panel.add(new JLabel("설명"), c);

        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 3;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;

        txtDesc = new JTextArea();
        txtDesc.setText(type == null ? "" : type.getDescription());
        txtDesc.setBackground(getBackground());
        txtDesc.setEditable(false);

        panel.add(txtDesc, c);
    }

    /**
     * Finds the Type in the tag's group whose classPath equals the value. A null value, an unknown
     * tag or no match gives null.
     */
    private Type getType(String typeName, String value) {
        if (value == null) {
            return null;
        }

        List list = (List)types.get(typeName);

        if (list == null) {
            return null;
        }

        for (Iterator i = list.iterator(); i.hasNext(); ) {
            Type type = (Type)i.next();

            if (value.equals(type.getClassPath())) {
                return type;
            }
        }

        return null;
    }

    /**
     * Same lookup by display name, because the combo box holds names rather than classPaths.
     */
    private Type getTypeByName(String typeName, String name) {
        List list = (List)types.get(typeName);

        if (list == null) {
            return null;
        }

        for (Iterator i = list.iterator(); i.hasNext(); ) {
            Type type = (Type)i.next();

            if (name.equals(type.getName())) {
                return type;
            }
        }

        return null;
    }

    /**
     * Appends one default child per Param of the matched Type and recurses. A default value that
     * is itself a listed classPath therefore expands its own defaults, and a node with no matching
     * Type gets no children.
     */
    private void init(Node node) {
        Type type = getType(node.getType(), node.getValue());

        if (type == null) {
            return;
        }

        for (int i = 0; i < type.getParams().length; i++) {
            Param param = type.getParams()[i];
            Node child = new Node(param.getType(), param.getDefaultValue(), param.getPropertyName());

            node.add(child);
            init(child);
        }
    }

    /**
     * Draws lines from the middle of its left edge to the vertical centre of each row in the
     * parent's grid, linking the box to its children.
     */
    private static class ArrowsPanel extends JComponent {
        private static final long  serialVersionUID = -5983641213650993988L;

        final NodeComponent        owner;

        public ArrowsPanel(NodeComponent component) {
            owner = component;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.awt.Component#paint(java.awt.Graphics)
         */
        public void paint(Graphics g) {
            super.paint(g);

            NodeComponent nc = (NodeComponent)getParent();
            GridBagLayout layout = (GridBagLayout)nc.getLayout();
            // getLayoutDimensions()[1] holds the parent grid's row heights; with zero or one row,
            // no lines are drawn.
            int count = layout.getLayoutDimensions()[1].length;

            if (count <= 1) {
                return;
            }

            int height = 0;

            // Heights accumulate row by row: rows of 30 and 50 pixels give end points at y = 15
            // and y = 30 + 25 = 55.
            for (int i = 0; i < count; i++) {
                g.drawLine(0, getHeight() / 2, getWidth(), height + layout.getLayoutDimensions()[1][i] / 2);
                height += layout.getLayoutDimensions()[1][i];
            }
        }

        public Dimension getMinimumSize() {
            return new Dimension(50, 50);
        }

        public Dimension getPreferredSize() {
            return getMinimumSize();
        }
    }
}
