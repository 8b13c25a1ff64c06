/*
 * Decides which schema element declarations may sit at a given place among a DOM parent's element
 * children, where a new element should be inserted, which global elements to offer first, and
 * which children and attributes a declaration requires. Each query turns the parent's element
 * children into a list of {namespace, local name} pairs and edits that list with the candidate. It
 * then asks fits whether the parent's content-model particle can consume the whole list. Matching
 * works on sets of reachable positions: match repeats a particle, matchTerm handles one element,
 * wildcard or group, and matchAll tries the members of an all group in every order. Minimum
 * occurrences are never enforced while matching; only getChildElementDeclarations reads them.
 */
package com.lorvoria.editlive.java2.editor.xml.validation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.grammars.XMLGrammarPool;
import org.apache.xerces.xni.grammars.XSGrammar;
import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSNamedMap;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;
import org.apache.xerces.xs.XSWildcard;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Walks the content models of XML Schema element declarations to tell where elements may go.
 *
 * A list of child elements fits a content model when it can be matched against the model's
 * particles with their maximum occurrences, leaving out any required particle: such a list is part
 * of a valid document that only lacks required elements, which can still be added.
 */
public class NodePositioner
{
    /**
     * The declarations of the elements that fit into parent after child (at its start when child
     * is null).
     */
    public static Collection getValidElements(Element child, Node parent, XSElementDeclaration parentDecl)
    {
        return getFitting(child, parent, parentDecl, false);
    }

    /**
     * The declarations of the elements that fit into parent in the place of node.
     */
    public static Collection getValidReplacements(Element node, Node parent, XSElementDeclaration parentDecl)
    {
        return getFitting(node, parent, parentDecl, true);
    }

    /**
     * Shared by both public queries: every element declaration named in the parent's content model
     * is tried in turn, and it is kept when the children still fit with it inserted or substituted
     * at the target position.
     */
    private static Collection getFitting(Element node, Node parent, XSElementDeclaration parentDecl, boolean replace)
    {
        Collection result = new LinkedHashSet();
        XSParticle particle = getParticle(parentDecl);
        // A simple type, or a complex type without a particle, allows no child elements, so
        // nothing fits.
        if (particle == null) return result;

        List children = getChildElements(parent);
        // Positions index the element-only child list: replacing uses node's own index, inserting
        // goes after node, or at 0 when node is null. With children [a, b] and node a, insertion
        // gives 1 and replacement gives 0.
        int position = replace ? children.indexOf(node) : (node == null ? 0 : children.indexOf(node) + 1);
        // Candidates come only from named declarations; a wildcard in the model adds no candidate.
        for (Iterator i = getElementDeclarations(particle).iterator(); i.hasNext();)
        {
            XSElementDeclaration decl = (XSElementDeclaration) i.next();
            // The name list is rebuilt for each candidate because set and add below change it. For
            // children [a, b], inserting X at 1 tests [a, X, b]; replacing at 0 tests [X, b].
            List names = getNames(children);
            String[] name = {decl.getNamespace(), decl.getName()};
            if (replace) names.set(position, name);
            else names.add(position, name);
            if (fits(particle, names)) result.add(decl);
        }
        return result;
    }

    /**
     * The child of parent that newChild is to be inserted before, so that the children fit the
     * content model, choosing the last such place; null to append.
     */
    public static Node findInsertionPoint(Node newChild, Node parent, XSElementDeclaration parentDecl)
    {
        XSParticle particle = getParticle(parentDecl);
        if (particle == null) return null;

        List children = getChildElements(parent);
        // Positions are tried from the end down to 0, so the first one that fits is the last valid
        // place.
        for (int position = children.size(); position >= 0; position--)
        {
            List names = getNames(children);
            names.add(position, new String[] {newChild.getNamespaceURI(), newChild.getLocalName()});
            if (fits(particle, names))
            {
                // Maps a position in the element-only list back to a DOM node. Position 0 gives
                // the parent's first child of any kind, so the new element also goes before
                // leading text. Otherwise it gives the node right after the preceding element,
                // which may be whitespace; for position 1 over [a, b] this is a.getNextSibling().
                if (position == children.size()) return null;
                if (position == 0) return parent.getFirstChild();
                return ((Node) children.get(position - 1)).getNextSibling();
            }
        }
        return null;
    }

    /**
     * The global element declarations of every schema in the pool; those no content model refers
     * to (the likely document elements) come first.
     */
    public static Collection getRootElements(XMLGrammarPool grammarPool)
    {
        List globals = new ArrayList();
        // Every grammar the pool holds for XML Schema is cast to XSGrammar to reach its component
        // model, and global declarations are gathered across all of them.
        Grammar[] grammars = grammarPool.retrieveInitialGrammarSet(XMLGrammarDescription.XML_SCHEMA);
        for (int g = 0; g < grammars.length; g++)
        {
            XSNamedMap elements = ((XSGrammar) grammars[g]).toXSModel().getComponents(XSConstants.ELEMENT_DECLARATION);
            for (int i = 0; i < elements.getLength(); i++)
            {
                globals.add(elements.item(i));
            }
        }

        // A global counts as referenced when it appears directly in the content model of some
        // global declaration; getElementDeclarations stops at element terms, so the types of those
        // elements are not walked.
        Set referenced = new HashSet();
        for (Iterator i = globals.iterator(); i.hasNext();)
        {
            XSParticle particle = getParticle((XSElementDeclaration) i.next());
            if (particle != null) referenced.addAll(getElementDeclarations(particle));
        }

        Collection result = new LinkedHashSet();
        for (Iterator i = globals.iterator(); i.hasNext();)
        {
            Object decl = i.next();
            if (!referenced.contains(decl)) result.add(decl);
        }
        // Adding all globals afterwards appends the referenced ones; the LinkedHashSet ignores
        // those already present, so the unreferenced ones stay at the front.
        result.addAll(globals);
        return result;
    }

    /**
     * The attribute uses of the declaration's type (empty for a simple type).
     */
    public static Collection getAttributeUses(XSElementDeclaration decl)
    {
        Collection result = new ArrayList();
        if (decl != null && decl.getTypeDefinition().getTypeCategory() == XSTypeDefinition.COMPLEX_TYPE)
        {
            XSObjectList uses = ((XSComplexTypeDefinition) decl.getTypeDefinition()).getAttributeUses();
            for (int i = 0; i < uses.getLength(); i++)
            {
                result.add(uses.item(i));
            }
        }
        return result;
    }

    /**
     * The declarations of the children an element of the declaration must have, in order (one
     * entry per required occurrence; the first choice of a required choice).
     */
    public static Collection getChildElementDeclarations(XSElementDeclaration decl)
    {
        List result = new ArrayList();
        XSParticle particle = getParticle(decl);
        if (particle != null) addRequired(particle, result);
        return result;
    }

    /**
     * Appends one entry per required occurrence: a particle with minOccurs 0 adds nothing, and a
     * group repeats its whole expansion minOccurs times. A sequence with minOccurs 1 of (a
     * minOccurs 2, b minOccurs 0) gives [a, a]. Wildcard terms add nothing.
     */
    private static void addRequired(XSParticle particle, List result)
    {
        for (int n = 0; n < particle.getMinOccurs(); n++)
        {
            XSTerm term = particle.getTerm();
            if (term instanceof XSElementDeclaration)
            {
                result.add(term);
            }
            else if (term instanceof XSModelGroup)
            {
                XSModelGroup group = (XSModelGroup) term;
                XSObjectList particles = group.getParticles();
                if (group.getCompositor() == XSModelGroup.COMPOSITOR_CHOICE)
                {
                    // Only the first alternative of a choice is expanded; an empty choice adds
                    // nothing.
                    if (particles.getLength() > 0) addRequired((XSParticle) particles.item(0), result);
                }
                else
                {
                    for (int i = 0; i < particles.getLength(); i++)
                    {
                        addRequired((XSParticle) particles.item(i), result);
                    }
                }
            }
        }
    }

    private static XSParticle getParticle(XSElementDeclaration decl)
    {
        // Gives null both for no declaration and for a simple type; a complex type with empty or
        // simple content has a null particle too, which callers treat as no content model.
        if (decl == null || decl.getTypeDefinition().getTypeCategory() != XSTypeDefinition.COMPLEX_TYPE) return null;
        return ((XSComplexTypeDefinition) decl.getTypeDefinition()).getParticle();
    }

    /**
     * The element declarations named anywhere in the particle, in document order.
     */
    private static Collection getElementDeclarations(XSParticle particle)
    {
        // The LinkedHashSet keeps the order of first appearance and drops a declaration named more
        // than once.
        Collection result = new LinkedHashSet();
        XSTerm term = particle.getTerm();
        if (term instanceof XSElementDeclaration)
        {
            result.add(term);
        }
        else if (term instanceof XSModelGroup)
        {
            XSObjectList particles = ((XSModelGroup) term).getParticles();
            for (int i = 0; i < particles.getLength(); i++)
            {
                result.addAll(getElementDeclarations((XSParticle) particles.item(i)));
            }
        }
        return result;
    }

    private static List getChildElements(Node parent)
    {
        List result = new ArrayList();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            // Only element nodes are kept, so text, comments and processing instructions never
            // take part in matching.
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) result.add(children.item(i));
        }
        return result;
    }

    /**
     * {namespace, local name} of each element.
     */
    private static List getNames(List elements)
    {
        List result = new ArrayList();
        for (Iterator i = elements.iterator(); i.hasNext();)
        {
            Node n = (Node) i.next();
            result.add(new String[] {n.getNamespaceURI(), n.getLocalName()});
        }
        return result;
    }

    private static boolean fits(XSParticle particle, List names)
    {
        // A list fits only when some match from position 0 ends exactly at its end, having
        // consumed every name.
        return match(particle, names, 0).contains(Integer.valueOf(names.size()));
    }

    /**
     * The positions in names where a match of the particle that starts at from can end.
     */
    private static Set match(XSParticle particle, List names, int from)
    {
        // The positions start with from itself, so zero occurrences always match, whatever
        // minOccurs says.
        Set result = new HashSet();
        Set current = new HashSet();
        current.add(Integer.valueOf(from));
        result.addAll(current);
        // An unbounded particle gets Integer.MAX_VALUE as its limit. The loop still ends, because
        // current only holds positions not reached before and there are at most names.size() + 1
        // of them.
        int max = (particle.getMaxOccursUnbounded() ? Integer.MAX_VALUE : particle.getMaxOccurs());
        for (int n = 0; n < max && !current.isEmpty(); n++)
        {
            Set next = new HashSet();
            for (Iterator i = current.iterator(); i.hasNext();)
            {
                next.addAll(matchTerm(particle.getTerm(), names, ((Integer) i.next()).intValue()));
            }
            // Dropping positions already reached keeps each position at its fewest occurrences,
            // which leaves the most repetitions for what follows. It also stops a term that
            // matches nothing from looping. With maxOccurs 2, element a and names [a, a, a] from
            // 0, the result is {0, 1, 2}, so fits fails for length 3.
            next.removeAll(result);
            result.addAll(next);
            current = next;
        }
        return result;
    }

    private static Set matchTerm(XSTerm term, List names, int from)
    {
        Set result = new HashSet();
        if (term instanceof XSElementDeclaration || term instanceof XSWildcard)
        {
            // An element or wildcard consumes exactly one name when the next name matches it.
            if (from < names.size() && matches(term, (String[]) names.get(from)))
            {
                result.add(Integer.valueOf(from + 1));
            }
        }
        else if (term instanceof XSModelGroup)
        {
            XSModelGroup group = (XSModelGroup) term;
            XSObjectList particles = group.getParticles();
            if (group.getCompositor() == XSModelGroup.COMPOSITOR_SEQUENCE)
            {
                // A sequence threads the set of end positions through each member in order; since
                // match always includes its start, an optional member can be skipped. For (a, b)
                // over [a, b] from 0, {0} becomes {0, 1} after a, then {0, 1, 2} after b.
                result.add(Integer.valueOf(from));
                for (int i = 0; i < particles.getLength(); i++)
                {
                    Set next = new HashSet();
                    for (Iterator p = result.iterator(); p.hasNext();)
                    {
                        next.addAll(match((XSParticle) particles.item(i), names, ((Integer) p.next()).intValue()));
                    }
                    result = next;
                }
            }
            else if (group.getCompositor() == XSModelGroup.COMPOSITOR_CHOICE)
            {
                // A choice takes one of its particles.
                result.add(Integer.valueOf(from));
                for (int i = 0; i < particles.getLength(); i++)
                {
                    result.addAll(match((XSParticle) particles.item(i), names, from));
                }
            }
            else
            {
                result = matchAll(particles, names, from, new HashSet());
            }
        }
        return result;
    }

    /**
     * An all group takes each of its particles at most once, in any order.
     */
    private static Set matchAll(XSObjectList particles, List names, int from, Set used)
    {
        // From the start position every unused member is tried, and the search recurses with that
        // member marked used, so every order of members is explored. Each position reached along
        // the way counts as an end.
        Set result = new HashSet();
        result.add(Integer.valueOf(from));
        for (int i = 0; i < particles.getLength(); i++)
        {
            if (used.contains(Integer.valueOf(i))) continue;
            for (Iterator p = match((XSParticle) particles.item(i), names, from).iterator(); p.hasNext();)
            {
                int end = ((Integer) p.next()).intValue();
                // A member that matched nothing is not marked used, since from is already in the
                // result.
                if (end == from) continue;
                Set nowUsed = new HashSet(used);
                nowUsed.add(Integer.valueOf(i));
                result.addAll(matchAll(particles, names, end, nowUsed));
            }
        }
        return result;
    }

    private static boolean matches(XSTerm term, String[] name)
    {
        if (term instanceof XSElementDeclaration)
        {
            XSElementDeclaration decl = (XSElementDeclaration) term;
            return decl.getName().equals(name[1]) &&
                (decl.getNamespace() == null ? name[0] == null : decl.getNamespace().equals(name[0]));
        }

        XSWildcard wildcard = (XSWildcard) term;
        if (wildcard.getConstraintType() == XSWildcard.NSCONSTRAINT_ANY) return true;
        StringList list = wildcard.getNsConstraintList();
        boolean listed = false;
        for (int i = 0; i < list.getLength(); i++)
        {
            String ns = list.item(i);
            if (ns == null ? name[0] == null : ns.equals(name[0])) listed = true;
        }
        // A list constraint needs the name's namespace among the listed ones. The remaining
        // constraint needs it absent from the list and needs the name to have a namespace at all.
        return (wildcard.getConstraintType() == XSWildcard.NSCONSTRAINT_LIST ? listed : !listed && name[0] != null);
    }
}
