/*
 * Stores values under string keys in a character trie and finds them by fuzzy lookup that ignores
 * case. createPath lowercases each key character, walks or builds one Branch per character from
 * the root Tree, and puts a Leaf at the last one. searchItem returns the first match found, and
 * searchAll collects every match. Both spend a budget of edits from getTotalThreshold on
 * mismatched, skipped or trailing characters as the Criteria bits allow, and score each hit as a
 * percentage with calcProbability.
 */
package crystal;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class StringSearchList<T> {
    /**
     * The three flags are bits combined in Criteria; the default 7 turns all of them on.
     */
    public static final int END_MISSING = 4;
    public static final int MIDDLE_MISMATCH = 2;
    public static final int MIDDLE_MISSING = 1;
    /**
     * Negative means the budget is derived from the search length.
     */
    private int totalThreshold = -1;
    private int Criteria = 7;
    private Tree tree = new Tree();

    public class Leaf implements INode {
        private T value;

        public Leaf(T value) {
            this.value = value;
        }

        @Override
        public NodeType getNodeType() {
            return NodeType.LEAF;
        }

        public T getValue() {
            return this.value;
        }
    }

    public enum NodeType {
        LEAF,
        BRANCH,
        TREE
    }

    public interface INode {
        NodeType getNodeType();
    }

    public class Branch implements INode {
        private char c;
        /**
         * Child branches are keyed by lowercase character; the search loops filter out the leaf
         * entry by node type.
         */
        private HashMap<Character, INode> Nodes = new HashMap<>();

        public Branch(char c) {
            this.c = c;
        }

        public char getChar() {
            return this.c;
        }

        public HashMap<Character, INode> getNodes() {
            return this.Nodes;
        }

        // The leaf of a branch is stored under the null key.
        public void addLeaf(Leaf leaf) {
            // A second leaf for the same key replaces the first, so storing a key twice keeps only
            // the last value.
            this.Nodes.put(null, leaf);
        }

        public void addLeaf(T value) {
            addLeaf(new Leaf(value));
        }

        public void addBranch(Branch branch) {
            this.Nodes.put(Character.valueOf(branch.getChar()), branch);
        }

        public Leaf getLeaf() {
            return (Leaf) this.Nodes.get(null);
        }

        public Branch getBranch(char c) {
            return (Branch) this.Nodes.get(Character.valueOf(c));
        }

        @Override
        public NodeType getNodeType() {
            return NodeType.BRANCH;
        }
    }

    /**
     * Root of the trie, where createPath and both public searches start.
     */
    public class Tree extends Branch {
        public Tree() {
            super((char) 0);
        }

        @Override
        public NodeType getNodeType() {
            return NodeType.TREE;
        }
    }

    public class Result {
        /**
         * Percentage from calcProbability; an exact match scores 100.
         */
        private int probability;
        private T value;

        public Result(int probability, T value) {
            this.probability = probability;
            this.value = value;
        }

        public int getProbability() {
            return this.probability;
        }

        public T getValue() {
            return this.value;
        }
    }

    /**
     * With default settings a 9-character search may spend 3 edits, and a 2-character one gets 0
     * and must match exactly.
     */
    public Result searchItem(String search) {
        int total = getTotalThreshold(search.length());
        return searchItem(this.tree, search, 0, total);
    }

    /**
     * Tries, in order, a leaf here, the exact child, each child as a mismatch, then each child as
     * an extra key character, and returns the first non-null result. With "cat" stored and default
     * settings, "cot" has budget 1: 'o' has no child, the mismatch loop tries 'a' with budget 0,
     * 't' then matches exactly, and the leaf scores (3 - 1) * 100 / 3 = 66.
     */
    public Result searchItem(Branch branch, String search, int index, int threshold) {
        Result result;
        // A stored key that ends before the search does is kept here and returned only when no
        // descent below finds a match, so it does not shadow a longer key.
        Result prefix = null;
        // The budget must cover every search character not yet matched before a leaf here can
        // count.
        if (threshold >= search.length() - index) {
            Leaf leaf = branch.getLeaf();
            // With END_MISSING off, a leaf matches only once the whole search string is
            // consumed; until then it is passed over and the search goes on.
            if (leaf != null && ((this.Criteria & END_MISSING) != 0 || index == search.length())) {
                int total = getTotalThreshold(search.length());
                // Each search character still unmatched costs one unit of threshold.
                int probability = calcProbability(threshold - (search.length() - index), total, search.length());
                prefix = new Result(probability, leaf.getValue());
                if (index == search.length()) {
                    return prefix;
                }
            }
        }
        if (index >= search.length()) {
            // Search text is used up: allow missing characters at the end.
            if ((this.Criteria & END_MISSING) > 0) {
                for (Map.Entry<Character, INode> entry : branch.Nodes.entrySet()) {
                    if (entry.getValue().getNodeType() == NodeType.BRANCH) {
                        Branch child = (Branch) entry.getValue();
                        // Each key character beyond the end of the search costs one. Once the
                        // budget is below zero the leaf check above fails, since the count of
                        // unmatched characters is never negative.
                        result = searchItem(child, search, index, threshold - 1);
                        if (result != null) {
                            return result;
                        }
                    }
                }
            }
            return null;
        }
        char c = search.charAt(index);
        c = Character.toLowerCase(c);
        Branch child = branch.getBranch(c);
        // When an exact child exists, its result, or else the prefix, is returned. The fuzzy
        // alternatives at this level are then not tried.
        if (child != null) {
            result = searchItem(child, search, index + 1, threshold);
            return result != null ? result : prefix;
        }
        // Here the index is inside the search, so at least one character is unmatched, and prefix
        // is always null when the budget is zero.
        if (threshold == 0) {
            return null;
        }
        if ((this.Criteria & MIDDLE_MISMATCH) > 0) {
            for (Map.Entry<Character, INode> entry : branch.Nodes.entrySet()) {
                if (entry.getValue().getNodeType() == NodeType.BRANCH) {
                    Branch other = (Branch) entry.getValue();
                    // Mismatch: consumes one search character and one key character, as a
                    // substitution.
                    result = searchItem(other, search, index + 1, threshold - 1);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        if ((this.Criteria & MIDDLE_MISSING) > 0) {
            for (Map.Entry<Character, INode> entry : branch.Nodes.entrySet()) {
                if (entry.getValue().getNodeType() == NodeType.BRANCH) {
                    Branch other = (Branch) entry.getValue();
                    // Missing: descends one key character without consuming the search, so "ct"
                    // can reach a stored "cat".
                    result = searchItem(other, search, index, threshold - 1);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return prefix;
    }

    public void searchAll(String search, Collection<Result> list) {
        int total = getTotalThreshold(search.length());
        searchAll(this.tree, search, 0, total, list);
    }

    /**
     * Walks like searchItem but never stops early and takes every branch, so a value reachable by
     * several edit paths is added once per path, each with that path's score.
     */
    public void searchAll(Branch branch, String search, int index, int threshold, Collection<Result> list) {
        if (threshold >= search.length() - index) {
            Leaf leaf = branch.getLeaf();
            if (leaf != null && ((this.Criteria & END_MISSING) != 0 || index == search.length())) {
                int total = getTotalThreshold(search.length());
                int probability = calcProbability(threshold - (search.length() - index), total, search.length());
                list.add(new Result(probability, leaf.getValue()));
            }
        }
        if (index >= search.length()) {
            if ((this.Criteria & END_MISSING) > 0) {
                for (Map.Entry<Character, INode> entry : branch.Nodes.entrySet()) {
                    if (entry.getValue().getNodeType() == NodeType.BRANCH) {
                        Branch child = (Branch) entry.getValue();
                        searchAll(child, search, index, threshold - 1, list);
                    }
                }
            }
        } else {
            char c = search.charAt(index);
            c = Character.toLowerCase(c);
            Branch child = branch.getBranch(c);
            if (child != null) {
                // Unlike searchItem, the fuzzy loops still run after an exact child, and they
                // include that child again at a cost of one.
                searchAll(child, search, index + 1, threshold, list);
            }
            if (threshold != 0) {
                if ((this.Criteria & MIDDLE_MISMATCH) > 0) {
                    for (Map.Entry<Character, INode> entry : branch.Nodes.entrySet()) {
                        if (entry.getValue().getNodeType() == NodeType.BRANCH) {
                            Branch other = (Branch) entry.getValue();
                            searchAll(other, search, index + 1, threshold - 1, list);
                        }
                    }
                }
                if ((this.Criteria & MIDDLE_MISSING) > 0) {
                    for (Map.Entry<Character, INode> entry : branch.Nodes.entrySet()) {
                        if (entry.getValue().getNodeType() == NodeType.BRANCH) {
                            Branch other = (Branch) entry.getValue();
                            searchAll(other, search, index, threshold - 1, list);
                        }
                    }
                }
            }
        }
    }

    public void createPath(String search, T value) {
        createPath(this.tree, search, 0, value);
    }

    public void createPath(Branch branch, String search, int index, T value) {
        // An empty key puts its leaf on the root itself.
        if (index == search.length()) {
            branch.addLeaf(new Leaf(value));
            return;
        }
        char c = search.charAt(index);
        // Lowercasing here and in both searches makes lookups ignore case.
        c = Character.toLowerCase(c);
        Branch child = branch.getBranch(c);
        if (child == null) {
            child = new Branch(c);
            branch.addBranch(child);
        }
        createPath(child, search, index + 1, value);
    }

    public void setCriteria(int value) {
        // Takes a mask of the three flag constants; 0 allows only exact matches.
        this.Criteria = value;
    }

    public int getCriteria() {
        return this.Criteria;
    }

    private int calcProbability(int threshold, int totalThreshold, int length) {
        // A percentage. With length 9 and total 3, threshold 3 gives 100, and threshold 2 gives 88.
        // An empty search has no characters to share, so only an exact match of it scores 100.
        if (length == 0) {
            return threshold == totalThreshold ? 100 : 0;
        }
        return (length - (totalThreshold - threshold)) * 100 / length;
    }

    private int getTotalThreshold(int length) {
        // A length over 15 gets 4 edits; a shorter one gets one edit per three characters, rounded
        // down: 9 gives 3, 2 gives 0 and 20 gives 4.
        return this.totalThreshold < 0 ? length > 15 ? 4 : length / 3 : this.totalThreshold;
    }

    public void setTotalThreshold(int value) {
        // Any non-negative value fixes the budget for every search length, and a negative one
        // restores the derived budget.
        this.totalThreshold = value;
    }
}
