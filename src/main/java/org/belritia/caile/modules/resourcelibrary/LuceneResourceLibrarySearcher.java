/*
 * Builds an in-memory Lucene full-text index over the text pages of a resource library once, at
 * construction, and answers free-text queries against it. The constructor turns each block of each
 * TextPage into one index document and commits, then opens a single searcher. Search parses the
 * query, takes the best-scoring documents and maps each one back to its live page and block in the
 * library through the ids stored in that document.
 */
package org.belritia.caile.modules.resourcelibrary;

import com.google.common.base.Objects;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.belritia.caile.modules.resourcelibrary.models.Page;
import org.belritia.caile.modules.resourcelibrary.models.ResourceLibrary;
import org.belritia.caile.modules.resourcelibrary.models.SearchHit;
import org.belritia.caile.modules.resourcelibrary.models.Section;
import org.belritia.caile.modules.resourcelibrary.models.textpage.Block;
import org.belritia.caile.modules.resourcelibrary.models.textpage.TextPage;
import org.belritia.caile.modules.resourcelibrary.models.textpage.TextPageSearchHit;

public class LuceneResourceLibrarySearcher implements ResourceLibrarySearcher {
	
	private final Logger logger = Logger.getLogger(getClass().getName());
	
	private final ResourceLibrary library;
	private final Directory directory;
	private final Analyzer analyzer;
	/**
	 * Opened once over the committed index and reused by every search call.
	 */
	private final IndexSearcher searcher;
	
	public LuceneResourceLibrarySearcher(ResourceLibrary library) throws IOException {
		this.library = library;

		// The same analyzer instance is used for indexing and, in search, for parsing queries, so
		// query terms are tokenized the same way as the indexed text.
		analyzer = new StandardAnalyzer(Version.LUCENE_42);
		directory = new RAMDirectory();
		
		IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_42, analyzer);
		IndexWriter iwriter = new IndexWriter(directory, config);

		for (Section section : library.getSections()) {
			for (Page page : section.getPages()) {
				// Pages of any other type get no documents, so they can never appear in search
				// results.
				if (page instanceof TextPage) {
					iwriter.addDocuments(buildTextPageDocuments((TextPage)page));
				}
			}
		}
		
		// Closing the writer commits the added documents. The reader opened next sees only
		// committed data, so opening it before this would give an empty index.
		iwriter.close();
		
		searcher = new IndexSearcher(DirectoryReader.open(directory));
	}
	
	private static List<Document> buildTextPageDocuments(TextPage page) {
		List<Document> docs = Lists.newArrayList();
		
		for (Block block : page.getBlocks()) {
			Document doc = new Document();
			// StringField values are indexed as a single untokenized term and stored, so the ids
			// can be read back exactly from a hit's document.
			doc.add(new StringField("docType", "textPageBlock", Field.Store.YES));
			doc.add(new StringField("pageId", page.getId(), Field.Store.YES));
			doc.add(new StringField("blockId", block.getId(), Field.Store.YES));
			
			// The block text is analyzed for matching but not stored, because a hit only needs the
			// ids to find the block again.
			doc.add(new TextField("text", block.getIndexableText(), Field.Store.NO));
			
			docs.add(doc);
		}
		
		return docs;
	}
	
	private TextPageSearchHit buildTextPageSearchHit(Document doc, float score) {
		// Assumes the library still resolves the stored page id to a TextPage.
		TextPage page = (TextPage)library.getPage(doc.get("pageId"));
		Block block = page.getBlock(doc.get("blockId"));
		return new TextPageSearchHit(page, block, score);
	}

	@Override
	public ResourceLibrary getLibrary() {
		return library;
	}

	@Override
	public ImmutableList<SearchHit> search(String queryString) {
		ImmutableList.Builder<SearchHit> hits = ImmutableList.builder();

	    QueryParser parser = new QueryParser(Version.LUCENE_42, "text", analyzer);
	    Query query;
		try {
			query = parser.parse(queryString);
		    
		    // Takes only the 100 highest-scoring documents, in descending score order, with no
		    // filter.
		    for (ScoreDoc scoreDoc : searcher.search(query, null, 100).scoreDocs) {
		        Document doc = searcher.doc(scoreDoc.doc);
		        if (Objects.equal(doc.get("docType"), "textPageBlock")) {
		        	hits.add(buildTextPageSearchHit(doc, scoreDoc.score));
		        }
		    }
		} catch (ParseException e) {
			// A query the classic parser rejects yields an empty list rather than an error.
			logger.log(Level.WARNING, "unable to parse query [{0}]; returning empty results", queryString);
		} catch (IOException e) {
			// Index read failures are rethrown unchecked.
			throw Throwables.propagate(e);
		}
		
		return hits.build();
	}

}
