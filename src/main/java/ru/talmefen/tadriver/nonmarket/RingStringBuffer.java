/*
 * Fixed-capacity list of strings that keeps the newest entries: add drops the oldest one when
 * full, Remove closes the gap at any index, and toString joins the entries in order with a newline
 * after each.
 */
package ru.talmefen.tadriver.nonmarket;

class RingStringBuffer {
	private final String[] buffer;
	private int _count;
	
	RingStringBuffer(int size) {
		if (size < 2)
			throw new IllegalArgumentException("Размер буфера должен быть больше 2");
		this.buffer = new String[size];
		
	}
	
	public void add(String l) {
		if (this._count < this.buffer.length) {
			this._count++;
		} else {
			// When full, everything shifts left by one, discarding index 0, and the new string
			// lands in the last slot.
			System.arraycopy(this.buffer, 1, this.buffer, 0, this._count - 1);
		}
		this.buffer[this._count - 1] = l;
	} // add
	
	
	public String get(int index) {
		if (index > _count - 1 || index < 0)
			throw new IllegalArgumentException();
		return this.buffer[index];
	} // get
	
	void Remove(int index) {
		if (index > _count - 1 || index < 0)
			throw new IllegalArgumentException();
		if (index == _count - 1) {
			_count--;
			return;
		}
		System.arraycopy(buffer, index + 1, buffer, index, _count - 1 - index);
		_count--;
	} // Remove
	
	public int count() {
		return this._count;
	} // count
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < _count; i++) {
			sb.append(buffer[i]);
			sb.append("\n");
		}
		return sb.toString();
	}
}
