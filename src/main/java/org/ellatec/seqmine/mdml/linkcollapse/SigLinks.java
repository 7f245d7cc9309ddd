/*
 * Walks a SigSeqResults pattern tree depth-first from each root. Each visit creates one
 * LinkSeqNode, and each parent-child edge creates one SigLink. Importance comes from the node's
 * feature metadata when the key is among the tree's meta keys; otherwise CalcImportanceValue
 * computes it. All results are built in the constructor and held in two lists.
 */
package org.ellatec.seqmine.mdml.linkcollapse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ellatec.datatools.models.AbstractResults;
import org.ellatec.datatools.models.Results;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.seqmine.mdml.SequenceNode;
import org.ellatec.seqmine.mdml.SigSeqResults;

public class SigLinks extends AbstractResults<SigLinks> implements Serializable{
    
	private static final long serialVersionUID = 1L;

    /**
     * A node's index equals its position in this list, because each node receives the current list
     * size as its index just before it is added.
     */
    private ArrayList<LinkSeqNode> LinkNodes;
    private ArrayList<SigLink> Links;
    public String ImportanceKey;
    private boolean MetaHasImportanceKey = false;
    /**
     * CalcImportanceValue returns nonzero only when EffectSize is at least this value; the
     * constructor sets it to 0.8.
     */
    private double cutoff = 0.0;

    private Map<String,Integer>visitedDic;
        
    
    public SigLinks(SigSeqResults PatternsTree, String ImportanceKey){
        this.setLinkNodes(new ArrayList<LinkSeqNode>());
        this.setLinks(new ArrayList<SigLink>());
        visitedDic = new HashMap<String,Integer>() ;
        this.ImportanceKey = new String(ImportanceKey);
        this.cutoff = 0.8;
        List<String> allMetaKeys = PatternsTree.getAllFeatureMetaKeys();
        // The key is checked once here, so every node in the walk takes its importance from the
        // same source.
        if(allMetaKeys.contains(ImportanceKey)){
            MetaHasImportanceKey = true;
            Debug.println("OutSigLinks - Has ImportanceKey: "+ImportanceKey,Debug.quietLevel);
        }else{
            MetaHasImportanceKey = false;
            Debug.println("OutSigLinks - Has no ImportanceKey: "+ImportanceKey,Debug.quietLevel);
        }
        
        List<SequenceNode> roots = PatternsTree.getNodeList();
        // Roots are walked with parent index -1, so no link is created above a root.
        for(SequenceNode root: roots){
            this.visitSeqNodes(PatternsTree,-1,root,this.ImportanceKey,MetaHasImportanceKey);
        }
        
    }
    
    private void visitSeqNodes(SigSeqResults PatternsTree, int parentIndex, SequenceNode node, String ImportanceKey, boolean MetaHasKey){
        Set<SequenceNode> children = node.getChildren();
        
        double ImportanceValue=0;
        if(MetaHasKey){
            ImportanceValue = PatternsTree.getResultFeatures(node).getDbl(ImportanceKey);
            Debug.println("OutSigLinks - Get ImportanceValue:"+ImportanceValue,Debug.quietLevel);
        }else{
            ImportanceValue = this.CalcImportanceValue(PatternsTree, node, this.ImportanceKey);
        }
        
        // Using the list size as the index before adding keeps index and position equal; for
        // example, the third node created gets index 2.
        LinkSeqNode current = new LinkSeqNode(node.getSeq(), this.LinkNodes.size(), ImportanceKey, ImportanceValue);
        this.LinkNodes.add(current);        
        
        if(parentIndex>=0){
            SigLink newSigLink = new SigLink(this.LinkNodes.get(parentIndex), current, this.ImportanceKey);
            if(newSigLink!=null)
                this.Links.add(newSigLink);
            // The node just added is last in the list, so size()-1 is its index; parent and child
            // then record each other by index.
            this.LinkNodes.get(this.LinkNodes.size()-1).addParent(parentIndex);
            this.LinkNodes.get(parentIndex).addChild(this.getLinkNodes().size()-1);
        }
        
        // A node reached again through another parent still gets a new link node and link, but its
        // subtree is walked only once.
        if(node.isVisited()){
            Debug.println("SigLinks - node:: "+ node.getSeq().toString()+" has been visited.",Debug.quietLevel);
            return;
        }
        node.setVisited(true);
        
        
        if(children.isEmpty())
            return;
        
        for(SequenceNode child: children)
        {
            // Children are linked to the index assigned to current above.
            visitSeqNodes(PatternsTree,current.getIndex(),child,ImportanceKey,MetaHasKey);
        }
        
    }


    private double CalcImportanceValue(SigSeqResults patternsTree, SequenceNode node,
            String importanceKey) {
        // Only the EffectSizeDiff key is computed; any other key gives -1.0.
        if(importanceKey.equals("EffectSizeDiff")){
        double isupportLeft = patternsTree.getResultFeatures(node).getDbl("ISupLeft");
        double isupportRight = patternsTree.getResultFeatures(node).getDbl("ISupRight");
        
        double value = patternsTree.getResultFeatures(node).getDbl("EffectSize");
        if(value>=cutoff){
            // The sign follows whether ISupRight exceeds ISupLeft. For example, EffectSize 0.9
            // with ISupLeft 0.2 and ISupRight 0.5 gives +0.9, while EffectSize 0.5 is below the
            // cutoff and gives 0.0.
            return Math.signum(isupportRight-isupportLeft)*value;
        }else{
            return 0.0;
        }
        }
    
        return -1.0;
    }


    @Override
    public Results<SigLinks> deepCopy() {
        throw new UnsupportedOperationException("Method not yet implemented.");
    }


    @Override
    public Results<SigLinks> emptyCopy() {
        throw new UnsupportedOperationException("Method not yet implemented.");
    }


    public ArrayList<LinkSeqNode> getLinkNodes() {
        return LinkNodes;
    }


    public void setLinkNodes(ArrayList<LinkSeqNode> linkNodes) {
        LinkNodes = linkNodes;
    }


    public ArrayList<SigLink> getLinks() {
        return Links;
    }


    public void setLinks(ArrayList<SigLink> links) {
        Links = links;
    }
    
    public String getImportanceKey(){
        return ImportanceKey;
    }
    
    
}
