/*
 * A linked list whose head node is the list object itself. The head holds the first element,
 * further elements sit in chained nodes, and size and the read cursor are kept only on the head.
 * elementAt caches the last visited node, so reading indexes in rising order costs one step each.
 * quickSort reorders elements, not nodes, by the rows key of ModelPart entries.
 */
package com.solravel.engine;

public class SortableList extends Element
{
	Element element;
	SortableList next = null;
	SortableList prev = null;
	int size = 0;
	int cursor = -1;
	int iterIndex = -1;
	SortableList cursorNode = null;

	
	
	private synchronized int keyAt(int index)
	{
		return ((ModelPart)elementAt(index)).rows;
	}
	
	public Element getElement()
	{
		return element;
	}

	
	/**
	 * If index is one past the last one read, steps from the cached node, returning the same
	 * element again when there is no next node. Any other index walks from the head: elementAt(5)
	 * after elementAt(2) takes five steps.
	 */
	public synchronized Element elementAt(int index)
	{
		// sequential access continues from the last visited node
		if (iterIndex + 1 == index && iterIndex != -1)
		{
			iterIndex = index;
			if (cursorNode.next != null) cursorNode = cursorNode.next;
			return cursorNode.element;
		}
		
		iterIndex = index;
		
		SortableList node = this;
		for (int i = 0; i < index; i++) node = node.next;
		cursorNode = node;
		
		return node.element;
	}

	
	public synchronized void reserve(int amount, int index)
	{
	}
	
	
	synchronized void setElementAt(int index, Element item)
	{
		SortableList node = this;
		for (int i = 0; i < index; i++) node = node.next;
		node.element = item;
	}


	/**
	 * Walks to the last node. With size 0 the element goes into the head; with size 1 a second
	 * node is linked after the head; otherwise a node is appended after the last.
	 */
	public synchronized void add(Element element)
	{
		SortableList node = this;
		for (int i = 0; i < size - 1; i++) node = node.next;
		
		if (size == 1)
		{
			node = new SortableList();
			node.setElement(element);
			node.prev = this;
			this.next = node;
		}
		else if (node == this) setElement(element);
		else
		{
			SortableList tmp = new SortableList();
			tmp.setElement(element);
			tmp.prev = node;
			node.next = tmp;
		}
		
		size++;
	}
	
	
	synchronized void setElement(Element element)
	{
		this.element = element;
	}
	
	
	public SortableList getNext()
	{
		return this.next;
	}
	

	/**
	 * Sorts ascending by rows over the inclusive range, using the first element as pivot and
	 * swapping elements through setElementAt; every element in range must be a ModelPart.
	 */
	public synchronized void quickSort(int left, int right)
	{
		if (right - left < 1) return;

		int pivotValue, leftHold, rightHold;

		leftHold = left;
		rightHold = right;
		pivotValue = keyAt(left);

		while (rightHold > leftHold)
		{
			while (keyAt(leftHold) <= pivotValue && leftHold <= right && rightHold > leftHold) leftHold++;
			while (keyAt(rightHold) > pivotValue && rightHold >= left && rightHold >= leftHold) rightHold--;
			if (rightHold > leftHold)
			{
				Element temp = elementAt(leftHold);
				Element temp2 = elementAt(rightHold);
				setElementAt(leftHold, temp2);
				setElementAt(rightHold, temp);
			}
		}

		Element temp = elementAt(left);
		Element temp2 = elementAt(rightHold);
		setElementAt(left, temp2);
		setElementAt(rightHold, temp);

		quickSort(left, rightHold - 1);
		quickSort(rightHold + 1, right);
	}
	
	
	public synchronized boolean contains(Element part)
	{
		boolean found = false;
		SortableList node = this;
		
		for (int i = 0; i < size(); i++)
		{
			if (node.element == part)
			{
				found = true;
				break;
			}
			node = node.next;
		}
		return found;
	}
	
	
	public synchronized void clear()
	{
		prev = null;
		next = null;
		size = 0;
		element = null;
		cursorNode = null;
        iterIndex = -1;
        size = 0;
        cursor = -1;
	}
	
	
	public SortableList()
	{
	}
	
	
	/**
	 * Removes only the first element that is the same object. Removing the head's element pulls
	 * the second element into the head, so the list object stays the head. When the head is alone,
	 * its element stays but size drops to 0.
	 */
	public synchronized void remove(Element element)
	{
		SortableList node = this;
		
		for (int i = 0; i < size(); i++)
		{
			if (node.element == element)
			{
				if (node.prev == null)
				{
					if (node.next != null)
					{
						node.element = node.next.element;
						node.next = node.next.next;
						if (node.next != null) node.next.prev = null;
					}
				}
				else 
				{
					node.prev.next = node.next;
					if (node.next != null) node.next.prev = node.prev;
	            }
				size--;
				// the cached node may be gone: the next read walks from the head
				iterIndex = -1;
				break;
			}
			node = node.next;
		}
	}
	
	
	public synchronized int size()
	{
		return size;
	}
}
