/*
 * Fills a 240 x 320 area with particles that spawn at random points over a region a quarter larger
 * and centred on it. A pool of 16 × particleCount particles is used as a ring. Each paint resets
 * the next particleCount slots at new spots, then updates and draws every particle.
 * setParticleCount resizes the pool and keeps the existing particles up to the new size.
 */
package unnamed;

public final class ParticleEmitter extends Screen implements CommandHandler {
private int spreadX;
		
		/**
		 * 屏幕范围内的发散范围
		 */
		private int spreadY;
		
		/**
		 * 发射口起始坐标
		 */
		private int originX;
private int originY;
		
		/**
		 * 每帧发射的粒子数量
		 */
		private int particleCount;
		
		/**
		 *哪个粒子是下一个
		 */
		private int nextIndex;	
		
		/**
		 * 粒子
		 */
		private Particle[] particles;
		
		/**
		 * 粒子颜色
		 */
		private int color;
private int screenHeight;
private int screenWidth;
		
		/**
		 * 活动范围固定为 320x240,构造参数不使用
		 */
		public ParticleEmitter(int screenWidth, int screenHeight){
			// The arguments are not used: the area is always 240 x 320.
			this.screenWidth = 240;
			//粒子在屏幕上的活动范围
			this.screenHeight = 320;
			// Spread is 240 + 60 = 300 by 320 + 80 = 400, so the origin is (-30, -40) and spawns
			// can land just off-screen.
			spreadX = this.screenWidth + (this.screenWidth >> 2);
			spreadY = this.screenHeight + (this.screenHeight >> 2);
			originX = (this.screenWidth - spreadX) >> 1;
			originY = (this.screenHeight - spreadY) >> 1;
			Particle.setCenter(this.screenWidth >> 1, this.screenHeight >> 1);
			color = 16777215;
			particleCount = 1;
			particles = new Particle[particleCount << 4];
			for (int i = 0; i < particles.length; i++) {
				particles[i] = new Particle();
			}
			nextIndex = 0;
		}
		
		public final void setColor(int color){
			this.color = color;
		}
		
		public final void setParticleCount(int count){
			if(count > 0 && count != particleCount){
				 // Growing the pool from 1 to 3 gives n = 48 and l = 16: 16 particles are copied
				 // and 32 new ones are made. When shrinking, offset is negative, so the loop is
				 // skipped and the copy is cut to n.
				 int n = count << 4;
				 Particle[] particles = new Particle[n];
				 int l = this.particles.length;
				 int min = Math.min(n, l);
				 System.arraycopy(this.particles, 0, particles, 0, min);
				 int offset = n - l;
				 for( int i = 0; i < offset; i++ ){				 
					 particles[l + i] = new Particle();
				 }
				 particleCount = count;
				 this.particles = particles;
				 // Restarting at 0 keeps nextIndex a multiple of particleCount, which the wrap
				 // check in paint relies on.
				 nextIndex = 0;
			}
		}
		
		public final void paint(Graphics g){
			// Each slot is reused every 16 frames, so a particle lives 16 frames before it is
			// reset.
			for(int i = 0; i < particleCount; i++){
				final int x = originX + LineRenderer.roll(spreadX);
				final int y = originY + LineRenderer.roll(spreadY);
				particles[nextIndex++].reset(x,y);
			}
			if(nextIndex == particles.length){
				nextIndex = 0;
			}
			g.setColor(color);
			for(final Particle particle : particles){
				particle.update();
				particle.draw(g, screenWidth, screenHeight);
			}
		}
	
}
